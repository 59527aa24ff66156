package site.obvoro.common.core;

/** The addresses of the pictures the pages show; the program carries no pictures (see README), so the alt text shows. */
public class ImageConfig {

    /** The picture of a button that opens a dialog. */
    public static String SELECT_PIC() {
        return "images/select.png";
    }

    /** The picture of a search button. */
    public static String SEARCH_ICON() {
        return "images/search.png";
    }

    /** The status picture of a confirmed record. */
    public static String SURE_STATUS() {
        return "images/status/sure.png";
    }

    /** The status picture of a draft record. */
    public static String DRAFT_STATUS() {
        return "images/status/draft.png";
    }

    /** The picture of a link to a product's page on a shop. */
    public static String TAOBAO() {
        return "images/taobao.png";
    }

    /** The tick shown beside a line that has been scanned. */
    public static String tickBC() {
        return "images/tick.png";
    }

    /** The picture of a line that is complete (scanned, or its lots chosen). */
    public static String jayun_ScanSuc() {
        return "images/scan_suc.png";
    }

    /** The picture of a line that is not complete yet. */
    public static String jayun_ScanFail() {
        return "images/scan_fail.png";
    }

}
