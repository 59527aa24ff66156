// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

/** A column showing the field's value as it is. */
public class StringColumn extends Column {

    public StringColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public String getText(DataRow row) {
        return row.getString(getCode());
    }
}
