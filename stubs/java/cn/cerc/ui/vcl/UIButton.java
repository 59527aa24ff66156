// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A submit button posting name=value. */
public class UIButton extends UIComponent {
    private String name;
    private String value;
    private String text = "";

    public UIButton(UIComponent owner) {
        super(owner);
    }

    public UIButton setName(String name) {
        this.name = name;
        return this;
    }

    public UIButton setValue(String value) {
        this.value = value;
        return this;
    }

    public UIButton setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<button type=\"submit\"" + AbstractField.attribute("name", name)
                + AbstractField.attribute("value", value) + ">" + HtmlWriter.escape(text) + "</button>");
    }

}
