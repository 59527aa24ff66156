// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** The label of an input; its text is HTML as given. */
public class UILabel extends UIComponent {
    private String text = "";
    private String forId;

    public UILabel(UIComponent owner) {
        super(owner);
    }

    public UILabel setText(String text) {
        this.text = text;
        return this;
    }

    public UILabel setFor(String forId) {
        this.forId = forId;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<label" + AbstractField.attribute("for", forId) + ">" + text + "</label>");
    }

}
