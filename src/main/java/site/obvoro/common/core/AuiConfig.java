package site.obvoro.common.core;

/** The names of the views a page script draws in a page (see UIVersionReact). */
public final class AuiConfig {
    public static final String TSchScmStockInOut = "TSchScmStockInOut";
    public static final String TSchProductInOutAnalysis = "TSchProductInOutAnalysis";

    private AuiConfig() {
    }

}
