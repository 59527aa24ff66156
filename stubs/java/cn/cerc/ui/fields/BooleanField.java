// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A yes/no field: 是 or 否 in a grid, a checkbox posting 1 on a form. */
public class BooleanField extends AbstractField {
    private String trueText = "是";
    private String falseText = "否";

    public BooleanField(UIComponent owner, String name, String field) {
        this(owner, name, field, 4);
    }

    public BooleanField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String getValue(DataRow record) {
        return record.getBoolean(getField()) ? trueText : falseText;
    }

    /** A read-only box keeps its state: a click does not change it, and it is posted as shown. */
    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String id) {
        html.print(String.format("<input type=\"checkbox\" name=\"%s\"%s value=\"1\"%s%s%s/>",
                HtmlWriter.escape(getField()), attribute("id", id), record.getBoolean(getField()) ? " checked" : "",
                isReadonly() ? " onclick=\"return false;\"" : "", isRequired() ? " required" : ""));
    }

    /** The texts shown for yes and no in place of 是 and 否. */
    public BooleanField setBooleanText(String trueText, String falseText) {
        this.trueText = trueText;
        this.falseText = falseText;
        return this;
    }

}
