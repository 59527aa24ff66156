package site.obvoro.common;

/** An edition of the program (MyConfig.product()). */
public interface ProductImpl {

}
