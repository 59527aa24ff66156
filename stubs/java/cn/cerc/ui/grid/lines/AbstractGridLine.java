// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.grid.lines;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.ui.fields.AbstractField;

/** One line of a record in a grid laid out line by line (phones). */
public class AbstractGridLine {
    private final List<AbstractField> fields = new ArrayList<>();
    private boolean table;

    /** Adds the fields; a null (a column the page did not make) is left out. */
    public AbstractGridLine addItem(AbstractField... items) {
        for (AbstractField item : items)
            if (item != null)
                fields.add(item);
        return this;
    }

    public List<AbstractField> getFields() {
        return fields;
    }

    /** Shows captions beside the values. */
    public AbstractGridLine setTable(boolean table) {
        this.table = table;
        return this;
    }

    public boolean isTable() {
        return table;
    }

}
