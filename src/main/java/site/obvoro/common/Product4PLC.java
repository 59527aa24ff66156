package site.obvoro.common;

/** The chain-store edition of the program. */
public class Product4PLC implements ProductImpl {

}
