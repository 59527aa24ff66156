// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** A day: the date part of the value (yyyy-MM-dd). */
public class DateField extends AbstractField {

    public DateField(UIComponent owner, String name, String field) {
        this(owner, name, field, 4);
    }

    public DateField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String getValue(DataRow record) {
        return record.hasValue(getField()) ? record.getDatetime(getField()).getDate() : "";
    }

}
