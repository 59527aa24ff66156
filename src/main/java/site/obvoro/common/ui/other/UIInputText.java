/*
 * Writes one text input whose id and name both come from getId, with value and style attributes
 * taken from the setters; it has no owner, so the caller places it.
 */
package site.obvoro.common.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A text input placed by itself, such as on the footer; its name is its id. */
public class UIInputText extends UIComponent {
    private String value;
    private String style;

    public UIInputText() {
        super(null);
    }

    /**
     * Both setters return this, so a caller can chain them before output.
     */
    public UIInputText setValue(String value) {
        this.value = value;
        return this;
    }

    public UIInputText setStyle(String style) {
        this.style = style;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<input type=\"text\"" + AbstractField.attribute("id", getId()) + AbstractField.attribute("name", getId())
                + AbstractField.attribute("value", value) + AbstractField.attribute("style", style) + "/>");
    }

}
