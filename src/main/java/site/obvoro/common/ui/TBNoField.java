/*
 * Shows a document number followed by the label of the status held in another field of the same
 * record.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A document's number with its status after it: 草稿, 生效, 作废 or 签核中 (the status field's 0, 1, -1, 2). */
public class TBNoField extends AbstractField {
    private final String statusField;

    public TBNoField(UIComponent owner, String name, String field, String statusField) {
        super(owner, name, field, 6);
        this.statusField = statusField;
    }

    @Override
    public String getText(DataRow record) {
        // An unlisted status adds only a space after the number.
        return super.getText(record) + " " + HtmlWriter.escape(statusName(record.getInt(statusField)));
    }

    /**
     * Static, so a status can be labelled without a field; any value other than 0, 1, -1 or 2
     * gives an empty string.
     */
    public static String statusName(int status) {
        switch (status) {
        case 0:
            return "草稿";
        case 1:
            return "生效";
        case -1:
            return "作废";
        case 2:
            return "签核中";
        default:
            return "";
        }
    }

}
