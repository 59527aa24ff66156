// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A button of a form; pressed, it posts field=value. */
public class ButtonField extends UIComponent {
    private String name;
    private final String field;
    private String value;
    private String type = "submit";
    private String onclick;
    private boolean hidden;

    public ButtonField(UIComponent owner, String name, String field, String value) {
        super(owner);
        this.name = name;
        this.field = field;
        this.value = value;
    }

    /** A button made without a field posts under its id. */
    public ButtonField(UIComponent owner, String name, String field) {
        this(owner, name, field, null);
    }

    public String getField() {
        return field != null ? field : getId();
    }

    public ButtonField setName(String name) {
        this.name = name;
        return this;
    }

    /** The value the button posts. */
    public ButtonField setData(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    /** The button's type: submit (the default) or button, which posts nothing by itself. */
    public ButtonField setType(String type) {
        this.type = type;
        return this;
    }

    /** The script run on a click. */
    public ButtonField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println(String.format("<button type=\"%s\" name=\"%s\" value=\"%s\"%s>%s</button>", HtmlWriter.escape(type),
                HtmlWriter.escape(getField()), HtmlWriter.escape(value), AbstractField.attribute("onclick", onclick)
                        + (hidden ? " hidden" : ""),
                HtmlWriter.escape(name)));
    }

    /** The value the button posts. */
    public String getData() {
        return value;
    }

    /** The button's caption. */
    public String getName() {
        return name;
    }

    /** Kept for the callers; the pages carry no style sheets, so a phone class has no effect. */
    public ButtonField setCSSClass_phone(String cssClass) {
        return this;
    }

    /** A hidden button still submits its form when Enter is pressed in an input. */
    public ButtonField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

}
