package site.obvoro.common;

/** The program's own settings. */
public class MyConfig {
    private static final ProductImpl product = new ProductImpl();

    /** The edition of the program that runs. */
    public static ProductImpl product() {
        return product;
    }
}
