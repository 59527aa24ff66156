// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A choice among keys: the key's caption in a grid, a select on a form. */
public class OptionField extends AbstractField {
    private final Map<String, String> items = new LinkedHashMap<>();

    public OptionField(UIComponent owner, String name, String field) {
        this(owner, name, field, 4);
    }

    public OptionField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public OptionField put(String key, String caption) {
        items.put(key, caption);
        return this;
    }

    @Override
    protected String getValue(DataRow record) {
        String key = record.getString(getField());
        return items.getOrDefault(key, key);
    }

    /** A read-only select offers only the chosen item, so it cannot change but is still posted. */
    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String id) {
        String current = record.getString(getField());
        html.print(String.format("<select name=\"%s\"%s%s%s>", HtmlWriter.escape(getField()), attribute("id", id),
                isRequired() ? " required" : "", isAutofocus() ? " autofocus" : ""));
        for (Map.Entry<String, String> item : items.entrySet()) {
            boolean selected = item.getKey().equals(current);
            if (isReadonly() && !selected)
                continue;
            html.print(String.format("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(item.getKey()),
                    selected ? " selected" : "", HtmlWriter.escape(item.getValue())));
        }
        html.print("</select>");
    }

}
