/*
 * Shows a part's class levels as one path, such as "A->B->C". getValue hands each record to the
 * static getClassPath, so a caller can build the same path without the field.
 */
package site.obvoro.common.pdm.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A part's class as its path: Class1_->Class2_->Class3_, the levels that are filled. */
public class PartClassField extends AbstractField {

    /**
     * Without a width the field is 8 wide.
     */
    public PartClassField(UIComponent owner, String name, String field) {
        this(owner, name, field, 8);
    }

    public PartClassField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String getValue(DataRow record) {
        return getClassPath(record);
    }

    public static String getClassPath(DataRow record) {
        StringBuilder path = new StringBuilder();
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" }) {
            // Stops at the first empty level, so Class1_ "A", an empty Class2_ and Class3_ "C"
            // give "A", never "A->C".
            if (!record.hasValue(field))
                break;
            // "->" goes only between levels, so a lone Class1_ shows with no arrow.
            if (path.length() > 0)
                path.append("->");
            path.append(record.getString(field));
        }
        return path.toString();
    }

}
