/*
 * Renders a select whose id and name are both the component's id, with one option per added key in
 * the order the keys were first added. Keys are escaped as option values, while captions go out
 * unchanged.
 */
package site.obvoro.common.ui.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A drop-down list; each item's caption is HTML as given. */
public class UIComboBox extends UIComponent {
    private final Map<String, String> items = new LinkedHashMap<>();
    private boolean changeScript;

    public UIComboBox(UIComponent owner) {
        super(owner);
    }

    /**
     * Adding a key again replaces its caption but keeps its first place, since the map is a
     * LinkedHashMap.
     */
    public UIComboBox add(String key, String caption) {
        items.put(key, caption);
        return this;
    }

    /** On a change, the page's function comboBoxChange(select) is called. */
    public UIComboBox setChangeScript(boolean changeScript) {
        this.changeScript = changeScript;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<select" + AbstractField.attribute("id", getId()) + AbstractField.attribute("name", getId())
                + (changeScript ? " onchange=\"comboBoxChange(this)\"" : "") + ">");
        // No option is marked selected, so the browser shows the first one added.
        for (Map.Entry<String, String> item : items.entrySet())
            html.print("<option value=\"" + HtmlWriter.escape(item.getKey()) + "\">" + item.getValue() + "</option>");
        html.println("</select>");
    }

}
