// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.excel.output;

import java.util.Arrays;
import java.util.stream.Collectors;

import cn.cerc.db.core.DataRow;

/** A column showing several fields in one cell, the non-empty ones separated by a space. */
public class ComplexColumn extends Column {
    private final String[] fields;

    public ComplexColumn(String[] fields, String name, int width) {
        super(String.join(",", fields), name, width);
        this.fields = fields;
    }

    @Override
    public String getText(DataRow row) {
        return Arrays.stream(fields).map(row::getString).filter(text -> !text.isEmpty())
                .collect(Collectors.joining(" "));
    }
}
