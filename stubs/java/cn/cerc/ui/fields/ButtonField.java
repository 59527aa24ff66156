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
                        + (hidden ? " style=\"display:none\"" : ""),
                HtmlWriter.escape(name)));
    }

    /** A hidden button is still there (pressing Enter in the form posts it) but not shown. */
    public ButtonField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

}
