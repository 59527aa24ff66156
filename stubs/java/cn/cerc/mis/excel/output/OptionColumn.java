// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.excel.output;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;

/** A column showing the text its items give to the field's value (the value itself when none does). */
public class OptionColumn extends Column {
    private final Map<String, String> items = new LinkedHashMap<>();
    private String code = "";
    private String name = "";
    private int width;

    public OptionColumn() {
        super("", "", 0);
    }

    public OptionColumn setCode(String code) {
        this.code = code;
        return this;
    }

    public OptionColumn setName(String name) {
        this.name = name;
        return this;
    }

    public OptionColumn setWidth(int width) {
        this.width = width;
        return this;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getWidth() {
        return width;
    }

    /** The texts by value. */
    public Map<String, String> getItems() {
        return items;
    }

    @Override
    public String getText(DataRow row) {
        String value = row.getString(code);
        return items.getOrDefault(value, value);
    }
}
