package site.obvoro.common.ui.page;

import cn.cerc.mis.core.AbstractForm;
import site.obvoro.common.ui.UICustomPage;

/** A page shown in place of a dialog, mostly to report a message. */
public class JspPageDialog extends UICustomPage {

    public JspPageDialog(AbstractForm form) {
        super(form);
    }

}
