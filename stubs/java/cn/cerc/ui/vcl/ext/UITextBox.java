// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl.ext;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** An input of a form. */
public class UITextBox extends UIComponent {
    private String type = "text";
    private String name;
    private String value;

    public UITextBox(UIComponent owner) {
        super(owner);
    }

    public UITextBox setType(String type) {
        this.type = type;
        return this;
    }

    public UITextBox setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<input" + AbstractField.attribute("type", type) + AbstractField.attribute("id", getId())
                + AbstractField.attribute("name", name) + AbstractField.attribute("value", value) + "/>");
    }

    public UITextBox setValue(String value) {
        this.value = value;
        return this;
    }

}
