package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** The side panel of a page: help texts, links and search forms. */
public class UIToolbar extends UIComponent {

    public UIToolbar() {
        super(null);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<aside class=\"toolbar\">");
        super.output(html);
        html.println("</aside>");
    }

}
