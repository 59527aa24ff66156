// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.dao;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;

/** SQL statements run one after another by exec(). */
public class BatchScript {
    private final List<String> items = new ArrayList<>();

    public BatchScript(IHandle handle) {
    }

    public BatchScript add(String text, Object... args) {
        items.add(args.length == 0 ? text : String.format(text, args));
        return this;
    }

    public void clean() {
        items.clear();
    }

    public void exec() {
        for (String text : items)
            SqlQuery.executeUpdate(text, List.of());
    }

}
