// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** A point in time: yyyy-MM-dd HH:mm:ss. */
public class DateTimeField extends AbstractField {

    public DateTimeField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String getValue(DataRow record) {
        return record.hasValue(getField()) ? record.getDatetime(getField()).toString() : "";
    }

}
