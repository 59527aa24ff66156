/*
 * Wraps a search form block so that its output is followed by an optional number input for the
 * count of rows to load and then a submit button. The wrapper passes the same row and submit name
 * to the inner block and to FormSubmitButton. It also adds the count field to the fields the block
 * reports, so that field is read along with the others.
 */
package site.obvoro.common.ui.style;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormSubmitButton;

/** The program's blocks for search forms. */
public class SsrFormStyleExtends {

    /** The block with the submit button beside it. */
    public SsrBlock getCustomSearchButton(SsrBlock block) {
        // A null field name means no count input and no extra field.
        return new SearchButtonBlock(block, null);
    }

    /** The block with the submit button beside it, and the count of rows to load in that field. */
    public SsrBlock getCustomSearchButton(SsrBlock block, String maxRecordField) {
        return new SearchButtonBlock(block, maxRecordField);
    }

    private static class SearchButtonBlock extends SsrBlock {
        private final SsrBlock block;
        private final String maxRecordField;

        SearchButtonBlock(SsrBlock block, String maxRecordField) {
            this.block = block;
            this.maxRecordField = maxRecordField;
        }

        @Override
        public List<String> fields() {
            // A copy of the inner list, so adding the count field leaves the inner block's own
            // list unchanged.
            List<String> result = new ArrayList<>(block.fields());
            if (maxRecordField != null)
                result.add(maxRecordField);
            return result;
        }

        @Override
        public void output(HtmlWriter html, DataRow row, String submitName) {
            block.output(html, row, submitName);
            // The input shows the row's current value for the field, and min 1 lets the browser
            // reject counts below one.
            if (maxRecordField != null)
                html.print(String.format(" <label for=\"%s\">载入笔数</label> <input type=\"number\" name=\"%s\" id=\"%s\""
                        + " value=\"%s\" min=\"1\"/>", HtmlWriter.escape(maxRecordField), HtmlWriter.escape(maxRecordField),
                        HtmlWriter.escape(maxRecordField), HtmlWriter.escape(row.getString(maxRecordField))));
            // The space separates the inner block's output, or the count input, from the button.
            html.print(" ");
            new FormSubmitButton().output(html, row, submitName);
        }
    }

}
