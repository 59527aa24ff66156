// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.grid;

import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.lines.AbstractGridLine;

/** A stacked line of a record on phones. */
public class PhoneLine extends AbstractGridLine {

    public PhoneLine(DataGrid grid) {
        super(grid);
    }

    @Override
    public PhoneLine addItem(AbstractField... fields) {
        super.addItem(fields);
        return this;
    }

    @Override
    public PhoneLine setTable(boolean table) {
        super.setTable(table);
        return this;
    }

}
