// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.mysql;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;

/** Builds a select from text parts and where conditions; values are sent as parameters. */
public class BuildQuery {
    private final IHandle handle;
    private final List<String> parts = new ArrayList<>();
    private final List<String> conditions = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    public BuildQuery(IHandle handle) {
        this.handle = handle;
    }

    public BuildQuery add(String text, Object... args) {
        parts.add(args.length == 0 ? text : String.format(text, args));
        return this;
    }

    public BuildQuery byField(String field, Object value) {
        conditions.add(field + "=?");
        params.add(value);
        return this;
    }

    public BuildQuery byParam(String text) {
        conditions.add("(" + text + ")");
        return this;
    }

    public MysqlQuery open() {
        MysqlQuery query = new MysqlQuery(handle);
        query.add(String.join(" ", parts));
        if (!conditions.isEmpty())
            query.add("where " + String.join(" and ", conditions));
        return query.addParams(params).open();
    }

}
