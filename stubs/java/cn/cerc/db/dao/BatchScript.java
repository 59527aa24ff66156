// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.dao;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;

/** SQL statements, each built of the parts added until addSemicolon(), run one after another by exec(). */
public class BatchScript {
    private final List<String> items = new ArrayList<>();
    private final StringBuilder current = new StringBuilder();

    public BatchScript(IHandle handle) {
    }

    public BatchScript add(String text, Object... args) {
        if (current.length() > 0)
            current.append(" ");
        current.append(args.length == 0 ? text : String.format(text, args));
        return this;
    }

    /** Ends the statement being built. */
    public BatchScript addSemicolon() {
        if (current.length() > 0)
            items.add(current.toString());
        current.setLength(0);
        return this;
    }

    public void clean() {
        items.clear();
        current.setLength(0);
    }

    public void exec() {
        addSemicolon();
        for (String text : items)
            SqlQuery.executeUpdate(text, List.of());
        items.clear();
    }

}
