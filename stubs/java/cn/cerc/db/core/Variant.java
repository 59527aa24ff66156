// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

/** A value a method hands back through its argument. */
public class Variant {
    private Object value;

    public Variant setValue(Object value) {
        this.value = value;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        return DataRow.asText(value);
    }

    public int getInt() {
        return DataRow.of("v", value).getInt("v");
    }

}
