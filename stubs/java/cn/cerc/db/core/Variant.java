// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

/** A value handed to a method that sets it, read back by the caller. */
public class Variant {
    private Object value;

    public Variant setValue(Object value) {
        this.value = value;
        return this;
    }

    public int getInt() {
        return value == null ? 0 : new DataRow().setValue("v", value).getInt("v");
    }

}
