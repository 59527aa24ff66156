// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;

/** Makes the blocks of a search form. */
public class SsrFormStyleDefault {

    /** A text to search by, with the submit button beside it; its field is set by field(). */
    public FormStringField getSearchTextButton() {
        return new FormStringField("查询", "searchText") {
            @Override
            public void output(HtmlWriter html, DataRow row, String submitName) {
                super.output(html, row, submitName);
                html.print(" ");
                new FormSubmitButton().output(html, row, submitName);
            }
        };
    }

    public FormStringField getString(String title, String field) {
        return new FormStringField(title, field);
    }

    /** A number input. */
    public FormStringField getNumber(String title, String field) {
        return new FormStringField(title, field, "number");
    }

    public FormDateRangeField getDateRange(String title, String fromField, String toField) {
        return new FormDateRangeField(title, fromField, toField);
    }

    /** A code with its name, filled by the dialog (the first given). */
    public FormCodeNameField getCodeName(String title, String field, String... dialog) {
        return new FormCodeNameField(title, field, dialog[0]);
    }

    /** A time, of the kind set on it. */
    public FormDatetimeField getDatetime(String title, String field) {
        return new FormDatetimeField(title, field);
    }

    public FormHiddenField getHiddenField(String title, String field) {
        return new FormHiddenField(field);
    }

    public FormBooleanField getBoolean(String title, String field) {
        return new FormBooleanField(title, field);
    }

    public FormSubmitButton getSubmitButton() {
        return new FormSubmitButton();
    }

    /** A date (yyyy-MM-dd). */
    public FormDatetimeField getDate(String title, String field) {
        return new FormDatetimeField(title, field).setKind(DatetimeKindEnum.Date);
    }

}
