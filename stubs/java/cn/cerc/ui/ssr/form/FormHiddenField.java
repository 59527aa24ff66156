// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

/** A value a search form posts back without showing it. */
public class FormHiddenField extends SsrBlock {
    private final String field;

    public FormHiddenField(String field) {
        this.field = field;
    }

    @Override
    public List<String> fields() {
        return List.of(field);
    }

    @Override
    public void output(HtmlWriter html, DataRow row, String submitName) {
        html.print(String.format("<input type=\"hidden\" name=\"%s\" id=\"%s\" value=\"%s\"/>", HtmlWriter.escape(field),
                HtmlWriter.escape(field), HtmlWriter.escape(row.getString(field))));
    }

}
