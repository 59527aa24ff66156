// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.ssr.core.SsrBlock;

/** A code with its name in a search form: the code's input, the name in a hidden <field>_name, a dialog. */
public class FormCodeNameField extends SsrBlock {
    private final String title;
    private final String field;
    private final String dialog;
    private boolean readonly;
    private String placeholder;

    public FormCodeNameField(String title, String field, String dialog) {
        this.title = title;
        this.field = field;
        this.dialog = dialog;
    }

    /** The code is only filled by the dialog. */
    public FormCodeNameField readonly(boolean readonly) {
        this.readonly = readonly;
        return this;
    }

    public FormCodeNameField placeholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    @Override
    public List<String> fields() {
        return List.of(field, field + "_name");
    }

    @Override
    public void output(HtmlWriter html, DataRow row, String submitName) {
        String name = row.getString(field + "_name");
        html.print(String.format("<label for=\"%s\">%s</label> ", HtmlWriter.escape(field), HtmlWriter.escape(title)));
        html.print(String.format("<input type=\"text\" name=\"%s\" id=\"%s\" value=\"%s\"%s%s/>", HtmlWriter.escape(field),
                HtmlWriter.escape(field), HtmlWriter.escape(row.getString(field)), readonly ? " readonly" : "",
                AbstractField.attribute("placeholder", placeholder)));
        html.print(String.format("<input type=\"hidden\" name=\"%s_name\" id=\"%s_name\" value=\"%s\"/>",
                HtmlWriter.escape(field), HtmlWriter.escape(field), HtmlWriter.escape(name)));
        if (!name.isEmpty())
            html.print(" <span>" + HtmlWriter.escape(name) + "</span>");
        html.print(" " + AbstractField.dialogButton(dialog, field));
    }

}
