// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.grid.DataGrid;

/** The column of a grid with a link that shows or hides the row's further fields (the grid's expender). */
public class ExpendField extends AbstractField {
    private final DataGrid grid;

    public ExpendField(DataGrid grid) {
        this(grid, "更多", "expend", 3);
    }

    public ExpendField(DataGrid grid, String name, String field, int width) {
        super(grid, name, field, width);
        this.grid = grid;
    }

    @Override
    public String getText(DataRow record) {
        return String.format("<a href=\"javascript:displaySwitchID('%s')\">%s</a>",
                grid.rowId(grid.getDataSet().recNo(), DataGrid.EXPENDER), getName());
    }

}
