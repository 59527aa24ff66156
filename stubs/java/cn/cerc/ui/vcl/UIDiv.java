// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A div: its text (HTML as given), then its children. */
public class UIDiv extends UIComponent {
    private String text = "";
    private String cssClass;

    public UIDiv(UIComponent owner) {
        super(owner);
    }

    public UIDiv setText(String text) {
        this.text = text;
        return this;
    }

    public UIDiv setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<div" + AbstractField.attribute("id", getId()) + AbstractField.attribute("class", cssClass) + ">"
                + text);
        super.output(html);
        html.println("</div>");
    }

}
