// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.List;

/** The text of an SQL statement with the values of its ? marks, and a row limit. */
public class SqlText {
    private final StringBuilder text = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    private int maximum = -1;

    public SqlText add(String sql, Object... args) {
        if (text.length() > 0)
            text.append(" ");
        text.append(args.length == 0 ? sql : String.format(sql, args));
        return this;
    }

    public SqlText addParams(List<Object> values) {
        params.addAll(values);
        return this;
    }

    public List<Object> params() {
        return params;
    }

    public SqlText setMaximum(int maximum) {
        this.maximum = maximum;
        return this;
    }

    public void clear() {
        text.setLength(0);
        params.clear();
    }

    /** The statement as sent, with the limit when one is set. */
    public String text() {
        return maximum > -1 ? text + " limit " + maximum : text.toString();
    }

}
