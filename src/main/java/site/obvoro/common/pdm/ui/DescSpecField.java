package site.obvoro.common.pdm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A part's description and specification (Desc_, Spec_ of the record), or its code when both are empty. */
public class DescSpecField extends AbstractField {
    private String descField;
    private String specField;

    public DescSpecField(UIComponent owner, String name, String codeField) {
        super(owner, name, codeField, 10);
    }

    @Override
    protected String getValue(DataRow record) {
        if (descField != null || specField != null) {
            String text = (record.getString(descField == null ? "Desc_" : descField) + " "
                    + record.getString(specField == null ? "Spec_" : specField)).trim();
            return text.isEmpty() ? record.getString(getField()) : text;
        }
        return getDescSpec(record, getField());
    }

    public static String getDescSpec(DataRow record, String codeField) {
        String text = (record.getString("Desc_") + " " + record.getString("Spec_")).trim();
        return text.isEmpty() ? record.getString(codeField) : text;
    }

    /** The field of the record holding the description, in place of Desc_. */
    public DescSpecField setDescField(String descField) {
        this.descField = descField;
        return this;
    }

    /** The field of the record holding the specification, in place of Spec_. */
    public DescSpecField setSpecField(String specField) {
        this.specField = specField;
        return this;
    }

}
