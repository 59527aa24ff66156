// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.other;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A figure with its caption, such as a total on the toolbar. */
public class StrongItem extends UIComponent {
    private String name = "";
    private Object value;

    public StrongItem(UIComponent owner) {
        super(owner);
    }

    public StrongItem setName(String name) {
        this.name = name;
        return this;
    }

    public StrongItem setValue(Object value) {
        this.value = value;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div>" + HtmlWriter.escape(name) + "：<strong"
                + (getId() != null ? " id=\"" + HtmlWriter.escape(getId()) + "\"" : "") + ">"
                + HtmlWriter.escape(DataRow.asText(value)) + "</strong></div>");
    }

}
