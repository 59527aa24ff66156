// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class StringField extends AbstractField {

    public StringField(UIComponent owner, String name, String field) {
        this(owner, name, field, 4);
    }

    public StringField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    private String htmType;

    /** The input's type, such as radio: a radio posts its fixed value (setValue). */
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
        if (!"radio".equals(htmType)) {
            super.outputInput(html, record, id);
            return;
        }
        html.print(String.format("<input type=\"radio\" name=\"%s\"%s value=\"%s\"/>", HtmlWriter.escape(getField()),
                attribute("id", id), HtmlWriter.escape(getValue())));
    }

}
