package site.obvoro.common.pdm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A part's description and specification (Desc_, Spec_ of the record), or its code when both are empty. */
public class DescSpecField extends AbstractField {

    public DescSpecField(UIComponent owner, String name, String codeField) {
        super(owner, name, codeField, 10);
    }

    @Override
    protected String getValue(DataRow record) {
        return getDescSpec(record, getField());
    }

    public static String getDescSpec(DataRow record, String codeField) {
        String text = (record.getString("Desc_") + " " + record.getString("Spec_")).trim();
        return text.isEmpty() ? record.getString(codeField) : text;
    }

}
