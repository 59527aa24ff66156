// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

/** A field of a record and whether it is stored; an identity field is left to the database. */
public class FieldMeta {
    private final String code;
    private boolean identification;

    public enum FieldKind {
        Storage
    }

    public FieldMeta(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    public FieldMeta setIdentification(boolean identification) {
        this.identification = identification;
        return this;
    }

    public boolean identification() {
        return identification;
    }

    public FieldMeta setAutoincrement(boolean autoincrement) {
        return this;
    }

}
