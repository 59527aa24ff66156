// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.grid.DataGrid;

/** The row number of the grid. */
public class ItField extends AbstractField {
    private final DataGrid grid;

    public ItField(DataGrid grid) {
        super(grid, "序", "", 2);
        this.grid = grid;
    }

    @Override
    protected String getValue(DataRow record) {
        return String.valueOf(grid.getDataSet().recNo());
    }

}
