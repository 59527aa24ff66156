// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.UIComponent;

/** Shows the caption at the index that the field's number holds. */
public class RadioField extends AbstractField {
    private final List<String> items = new ArrayList<>();

    public RadioField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    public RadioField add(String... captions) {
        items.addAll(List.of(captions));
        return this;
    }

    /** The captions are the names of the constants, in their order. */
    public RadioField add(Enum<?>[] items) {
        for (Enum<?> item : items)
            this.items.add(item.name());
        return this;
    }

    @Override
    protected String getValue(DataRow record) {
        if (!record.hasValue(getField()))
            return "";
        int index = record.getInt(getField());
        return index >= 0 && index < items.size() ? items.get(index) : record.getString(getField());
    }

}
