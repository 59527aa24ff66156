package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;

/**
 * A document number as a link to the document: a number starts with its document type (AB, BC,
 * AE...), whose screen TFrmTran<type> opens it at its modify handler by tbNo.
 */
public class TBLinkField extends AbstractField {

    public TBLinkField(UIComponent owner, String name, String field) {
        super(owner, name, field, 6);
    }

    /** The link of a line of the document; the line's number (itField) is shown by the document. */
    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        this(owner, name, field);
    }

    @Override
    public String getText(DataRow record) {
        String tbNo = record.getString(getField());
        if (tbNo.length() < 2)
            return HtmlWriter.escape(tbNo);
        String url = new UrlRecord().setSite("TFrmTran" + tbNo.substring(0, 2) + ".modify").putParam("tbNo", tbNo)
                .getUrl();
        return String.format("<a href=\"%s\">%s</a>", HtmlWriter.escape(url), HtmlWriter.escape(tbNo));
    }

}
