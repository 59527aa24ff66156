// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.ssr.form;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;

/** The button that submits a search form; it posts the submit name the form reads. */
public class FormSubmitButton extends SsrBlock {

    @Override
    public List<String> fields() {
        return List.of();
    }

    @Override
    public void output(HtmlWriter html, DataRow row, String submitName) {
        html.print(String.format("<button type=\"submit\" name=\"%s\" value=\"1\">查询</button>", HtmlWriter.escape(submitName)));
    }

}
