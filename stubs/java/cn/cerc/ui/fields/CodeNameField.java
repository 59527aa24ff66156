// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * A code with its name: on a form an input for the code, then the name in a hidden input of the
 * field getNameField() names (posted back with it) and shown as text.
 */
public class CodeNameField extends AbstractField {
    private String nameField;

    public CodeNameField(UIComponent owner, String name, String field) {
        super(owner, name, field, 4);
    }

    /** The field of the name, <field>_name unless set. */
    public String getNameField() {
        return nameField != null ? nameField : getField() + "_name";
    }

    public CodeNameField setNameField(String nameField) {
        this.nameField = nameField;
        return this;
    }

    @Override
    protected void outputInput(HtmlWriter html, DataRow record, String id) {
        super.outputInput(html, record, id);
        String name = record.getString(getNameField());
        html.print(String.format("<input type=\"hidden\" name=\"%s\"%s value=\"%s\"/>", HtmlWriter.escape(getNameField()),
                attribute("id", id == null ? null : getNameField()), HtmlWriter.escape(name)));
        if (!name.isEmpty())
            html.print(" <span>" + HtmlWriter.escape(name) + "</span>");
    }

}
