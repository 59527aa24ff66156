// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** An input of a form. */
public class UIInput extends UIComponent {
    private String name;
    private String value;
    private String inputType = "text";
    private boolean checked;

    public UIInput(UIComponent owner) {
        super(owner);
    }

    public UIInput setName(String name) {
        this.name = name;
        return this;
    }

    public UIInput setValue(String value) {
        this.value = value;
        return this;
    }

    @Override
    public UIInput setId(String id) {
        super.setId(id);
        return this;
    }

    public UIInput setInputType(String inputType) {
        this.inputType = inputType;
        return this;
    }

    public UIInput setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input" + AbstractField.attribute("type", inputType) + AbstractField.attribute("id", getId())
                + AbstractField.attribute("name", name) + AbstractField.attribute("value", value)
                + (checked ? " checked" : "") + "/>");
    }

    /** A hidden input (type hidden). */
    public UIInput setHidden(boolean hidden) {
        if (hidden)
            this.inputType = "hidden";
        return this;
    }

}
