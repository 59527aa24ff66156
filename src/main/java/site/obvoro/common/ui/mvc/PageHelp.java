package site.obvoro.common.ui.mvc;

import site.obvoro.common.ui.parts.UIToolbar;

/** The help text of a page, put on its toolbar. */
public final class PageHelp {

    private PageHelp() {
    }

    /** Kept for the callers: the program keeps no help texts, so the toolbar gets none. */
    public static void get(UIToolbar toolbar, String pageCode) {
    }

}
