// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A span of text; toString() gives its HTML. */
public class UISpan extends UIComponent {
    private String text = "";
    private String role;

    public UISpan() {
        super(null);
    }

    public UISpan(UIComponent owner) {
        super(owner);
    }

    public UISpan setText(String text) {
        this.text = text;
        return this;
    }

    public UISpan setRole(String role) {
        this.role = role;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<span" + AbstractField.attribute("id", getId()) + AbstractField.attribute("role", role) + ">"
                + HtmlWriter.escape(text) + "</span>");
    }

    @Override
    public String toString() {
        HtmlWriter html = new HtmlWriter();
        output(html);
        return html.toString();
    }

}
