// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl.ext;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A box holding other components. */
public class UIGroupBox extends UIComponent {

    public UIGroupBox(UIComponent owner) {
        super(owner);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div" + AbstractField.attribute("id", getId()) + ">");
        super.output(html);
        html.println("</div>");
    }

}
