// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;

/** A column showing the field as a number, with up to four decimals. */
public class NumberColumn extends Column {

    public NumberColumn(String code, String name, int width) {
        super(code, name, width);
    }

    @Override
    public String getText(DataRow row) {
        return Utils.formatFloat("0.####", row.getDouble(getCode()));
    }
}
