// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.excel.output;

import cn.cerc.db.core.DataRow;

/** A column of a printed table: the field it shows, its title, its relative width and alignment. */
public abstract class Column {
    private final String code;
    private final String name;
    private final int width;
    private String align = "center";

    protected Column(String code, String name, int width) {
        this.code = code;
        this.name = name;
        this.width = width;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public String getAlign() {
        return align;
    }

    /** "left", "center" or "right". */
    public Column setAlign(String align) {
        this.align = align;
        return this;
    }

    /** The text the column shows for the record. */
    public abstract String getText(DataRow row);
}
