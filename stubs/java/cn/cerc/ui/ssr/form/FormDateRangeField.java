// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

/** Two days of a search form, from and to. */
public class FormDateRangeField extends SsrBlock {
    private final FormStringField from;
    private final FormStringField to;

    public FormDateRangeField(String title, String fromField, String toField) {
        this.from = new FormStringField(title, fromField);
        this.to = new FormStringField("至", toField);
    }

    public FormDateRangeField patten(String pattern) {
        from.patten(pattern);
        to.patten(pattern);
        return this;
    }

    public FormDateRangeField placeholder(String placeholder) {
        from.placeholder(placeholder);
        to.placeholder(placeholder);
        return this;
    }

    public FormDateRangeField required(boolean required) {
        from.required(required);
        to.required(required);
        return this;
    }

    @Override
    public List<String> fields() {
        return List.of(from.fields().get(0), to.fields().get(0));
    }

    @Override
    public void output(HtmlWriter html, DataRow row, String submitName) {
        from.output(html, row, submitName);
        html.print(" ");
        to.output(html, row, submitName);
    }

}
