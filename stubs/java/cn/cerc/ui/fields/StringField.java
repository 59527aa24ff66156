// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class StringField extends AbstractField {
    private String htmType;

    public StringField(UIComponent owner, String name, String field) {
        this(owner, name, field, 4);
    }

    public StringField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    /**
     * The input's type on a form (such as radio); a radio posts its fixed value (setValue) and is
     * checked when the record holds that value.
     */
    public StringField setHtmType(String htmType) {
        this.htmType = htmType;
        return this;
    }

    @Override
    protected String inputType() {
        return htmType != null ? htmType : super.inputType();
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String id) {
        if (!"radio".equals(htmType) || getValue() == null) {
            super.outputInput(html, record, id);
            return;
        }
        html.print(String.format("<input type=\"radio\" name=\"%s\"%s value=\"%s\"%s%s/>", HtmlWriter.escape(getField()),
                attribute("id", id), HtmlWriter.escape(getValue()),
                getValue().equals(record.getString(getField())) ? " checked" : "", attributes()));
    }

}
