// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

/** A time of a search form, typed as text in the form its kind asks for. */
public class FormDatetimeField extends SsrBlock {
    private final FormStringField input;
    private DatetimeKindEnum kind = DatetimeKindEnum.Datetime;

    public FormDatetimeField(String title, String field) {
        this.input = new FormStringField(title, field);
    }

    public FormDatetimeField setKind(DatetimeKindEnum kind) {
        this.kind = kind;
        return this;
    }

    public DatetimeKindEnum getKind() {
        return kind;
    }

    public FormDatetimeField placeholder(String placeholder) {
        input.placeholder(placeholder);
        return this;
    }

    /** The pattern the input's value must match. */
    public FormDatetimeField pattern(String pattern) {
        input.patten(pattern);
        return this;
    }

    @Override
    public List<String> fields() {
        return input.fields();
    }

    @Override
    public void output(HtmlWriter html, DataRow row, String submitName) {
        input.output(html, row, submitName);
    }

    /** The input must be filled before the form is posted. */
    public FormDatetimeField required(boolean required) {
        input.required(required);
        return this;
    }

}
