package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;

/**
 * A document number as a link to the document: a number starts with its document type (AB, BC,
 * AE...), whose screen (FrmTran<type> where that one is, as AO, BO, BI; else TFrmTran<type>) opens
 * it at its modify handler by tbNo.
 */
public class TBLinkField extends AbstractField {

    private String itField;

    public TBLinkField(UIComponent owner, String name, String field) {
        super(owner, name, field, 6);
    }

    /** With the line of the document (itField) shown after its number. */
    public TBLinkField(UIComponent owner, String name, String field, String itField) {
        this(owner, name, field);
        this.itField = itField;
    }

    @Override
    public String getText(DataRow record) {
        String tbNo = record.getString(getField());
        if (tbNo.length() < 2)
            return HtmlWriter.escape(tbNo);
        String screen = "FrmTran" + tbNo.substring(0, 2);
        if (Application.findBeanName(screen, Object.class) == null)
            screen = "T" + screen;
        String url = new UrlRecord().setSite(screen + ".modify").putParam("tbNo", tbNo).getUrl();
        String it = itField == null ? "" : "-" + HtmlWriter.escape(record.getString(itField));
        return String.format("<a href=\"%s\">%s</a>%s", HtmlWriter.escape(url), HtmlWriter.escape(tbNo), it);
    }

    /** With the line shown, a grid posts the number and the line as "tbNo-it". */
    @Override
    public String getInputCell(DataRow record) {
        if (itField == null)
            return super.getInputCell(record);
        return getText(record) + String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
                HtmlWriter.escape(getField()),
                HtmlWriter.escape(record.getString(getField()) + "-" + record.getString(itField)));
    }

}
