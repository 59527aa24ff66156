package site.obvoro.common.ui;

import cn.cerc.mis.core.AbstractForm;

/** The page on which products are chosen for the document a screen is editing. */
public class SelectPageFactory {

    /** The page of that address (<formId>.selectProduct) of the screen. */
    public static SelectPage get(AbstractForm form, String action) {
        return new SelectPage(form, action);
    }

}
