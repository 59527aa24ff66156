// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataSet;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/**
 * A line of a grid's record: on phones one of the stacked lines (addLine), on other clients a
 * further row under the record's row (getLine), holding the fields made on it or added to it.
 */
public class AbstractGridLine extends UIComponent {
    private final DataGrid grid;
    private final List<AbstractField> items = new ArrayList<>();
    private final Map<Integer, Cell> cells = new HashMap<>();
    private boolean table;
    private boolean visible = true;
    private cn.cerc.ui.fields.ExpendField expender;

    public AbstractGridLine(DataGrid grid) {
        super(grid);
        this.grid = grid;
    }

    /** Adds the fields; a null (a column the page did not make) is left out. */
    public AbstractGridLine addItem(AbstractField... fields) {
        for (AbstractField item : fields)
            if (item != null)
                items.add(item);
        return this;
    }

    /** The fields added to the line, then those made on it. */
    public List<AbstractField> getFields() {
        List<AbstractField> result = new ArrayList<>(items);
        for (UIComponent item : getComponents())
            if (item instanceof AbstractField)
                result.add((AbstractField) item);
        return result;
    }

    /** Shows captions beside the values. */
    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    /** On phones: the line is shown only when the record's expender link is used. */
    public AbstractGridLine setExpender(cn.cerc.ui.fields.ExpendField expender) {
        this.expender = expender;
        return this;
    }

    public cn.cerc.ui.fields.ExpendField getExpender() {
        return expender;
    }

    public boolean isTable() {
        return table;
    }

    public DataSet dataSet() {
        return grid.getDataSet();
    }

    /** Whether the line is written for the current record (set before each record is written). */
    public AbstractGridLine setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    /** The cell of the field at that index. */
    public Cell getCell(int index) {
        return cells.computeIfAbsent(index, key -> new Cell());
    }

    /** How many columns a cell spans. */
    public static class Cell {
        private int colSpan = 1;

        public Cell setColSpan(int colSpan) {
            this.colSpan = colSpan;
            return this;
        }

        public int getColSpan() {
            return colSpan;
        }
    }

}
