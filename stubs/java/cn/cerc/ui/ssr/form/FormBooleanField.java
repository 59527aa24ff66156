// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

/** A checkbox of a search form; ticked, it posts 1. */
public class FormBooleanField extends SsrBlock {
    private final String title;
    private final String field;

    public FormBooleanField(String title, String field) {
        this.title = title;
        this.field = field;
    }

    @Override
    public List<String> fields() {
        return List.of(field);
    }

    @Override
    public void output(HtmlWriter html, DataRow row, String submitName) {
        html.print(String.format("<label><input type=\"checkbox\" name=\"%s\" id=\"%s\" value=\"1\"%s/> %s</label>",
                HtmlWriter.escape(field), HtmlWriter.escape(field), row.getBoolean(field) ? " checked" : "",
                HtmlWriter.escape(title)));
    }

}
