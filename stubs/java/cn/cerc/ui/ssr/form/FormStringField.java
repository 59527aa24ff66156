// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.ssr.core.SsrBlock;

/**
 * A text input of a search form, or a select when it is given items by toMap; with maxRecord, the
 * count of records to load beside it.
 */
public class FormStringField extends SsrBlock {
    private final String title;
    private String field;
    private final String type;
    private final Map<String, String> items = new LinkedHashMap<>();
    private String dialog;
    private boolean readonly;
    private boolean required;
    private String pattern;
    private String placeholder;
    private boolean autofocus;
    private String maxRecordField;

    public FormStringField(String title, String field) {
        this(title, field, "text");
    }

    FormStringField(String title, String field, String type) {
        this.title = title;
        this.field = field;
        this.type = type;
    }

    public FormStringField field(String field) {
        this.field = field;
        return this;
    }

    public FormStringField autofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    /** Adds an item to choose: the key is posted, the caption shown. */
    public FormStringField toMap(String key, String caption) {
        items.put(key, caption);
        return this;
    }

    public FormStringField toMap(Map<String, String> items) {
        this.items.putAll(items);
        return this;
    }

    /** The dialog (a name in DialogConfig, the first given) that fills the input, opened by a button beside it. */
    public FormStringField dialog(String... dialog) {
        this.dialog = dialog[0];
        return this;
    }

    public FormStringField readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public FormStringField required(boolean required) {
        this.required = required;
        return this;
    }

    /** The pattern the input's value must match. */
    public FormStringField patten(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public FormStringField placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** The field of the count of records to load, shown beside the input. */
    public FormStringField maxRecord(String maxRecordField) {
        this.maxRecordField = maxRecordField;
        return this;
    }

    @Override
    public List<String> fields() {
        List<String> result = new ArrayList<>(List.of(field));
        if (maxRecordField != null)
            result.add(maxRecordField);
        return result;
    }

    @Override
    public void output(HtmlWriter html, DataRow row, String submitName) {
        String value = row.getString(field);
        html.print(String.format("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(title)));
        if (!items.isEmpty()) {
            html.print(String.format("<select name=\"%s\" id=\"%s\"%s>", HtmlWriter.escape(field), HtmlWriter.escape(field),
                    autofocus ? " autofocus" : ""));
            for (Map.Entry<String, String> item : items.entrySet())
                html.print(String.format("<option value=\"%s\"%s>%s</option>", HtmlWriter.escape(item.getKey()),
                        item.getKey().equals(value) ? " selected" : "", HtmlWriter.escape(item.getValue())));
            html.print("</select>");
        } else {
            html.print(String.format("<input type=\"%s\" name=\"%s\" id=\"%s\" value=\"%s\"%s%s%s%s%s/>", type,
                    HtmlWriter.escape(field), HtmlWriter.escape(field), HtmlWriter.escape(value),
                    readonly ? " readonly" : "", required ? " required" : "", autofocus ? " autofocus" : "",
                    AbstractField.attribute("pattern", pattern), AbstractField.attribute("placeholder", placeholder)));
        }
        if (dialog != null)
            html.print(" " + AbstractField.dialogButton(dialog, field));
        if (maxRecordField != null)
            html.print(String.format(" <label for=\"%s\">载入笔数</label> <input type=\"number\" name=\"%s\" id=\"%s\""
                    + " value=\"%s\" min=\"1\"/>", HtmlWriter.escape(maxRecordField), HtmlWriter.escape(maxRecordField),
                    HtmlWriter.escape(maxRecordField), HtmlWriter.escape(row.getString(maxRecordField))));
    }

}
