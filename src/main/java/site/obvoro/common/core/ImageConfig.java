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

    /** The tick shown beside a line that has been scanned. */
    public static String tickBC() {
        return "images/tick.png";
    }

}
