// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Conditions joined by "and"; or() starts an alternative, AND() opens a group (in parentheses)
 * joined to the rest by "and". build() adds "where ..." to the statement; values are parameters.
 */
public class SqlWhere {
    private final SqlWhere root;
    private final SqlText sql;
    private final List<List<Condition>> alternatives = new ArrayList<>();

    private static class Condition {
        final String text;
        final List<Object> params;
        final SqlWhere group;

        Condition(String text, List<Object> params, SqlWhere group) {
            this.text = text;
            this.params = params;
            this.group = group;
        }
    }

    public SqlWhere(SqlText sql) {
        this(null, sql);
    }

    private SqlWhere(SqlWhere root, SqlText sql) {
        this.root = root;
        this.sql = sql;
        alternatives.add(new ArrayList<>());
    }

    /** Conditions on the entity's table, starting with the signed-in corp. */
    public static SqlWhere create(IHandle handle, Class<?> entityClass) {
        SqlText sql = new SqlText();
        sql.add("select * from %s", EntityTables.table(entityClass));
        SqlWhere where = new SqlWhere(sql);
        String corpField = EntityTables.corpField(entityClass);
        if (corpField != null)
            where.eq(corpField, handle.getCorpNo());
        return where;
    }

    /** Conditions on the entity's table; the caller names the corp. */
    public static SqlWhere create(Class<?> entityClass) {
        SqlText sql = new SqlText();
        sql.add("select * from %s", EntityTables.table(entityClass));
        return new SqlWhere(sql);
    }

    private SqlWhere add(String text, Object... params) {
        alternatives.get(alternatives.size() - 1).add(new Condition(text, List.of(params), null));
        return this;
    }

    public SqlWhere eq(String field, Object value) {
        return add(field + "=?", value);
    }

    public SqlWhere neq(String field, Object value) {
        return add(field + "<>?", value);
    }

    public SqlWhere lt(String field, Object value) {
        return add(field + "<?", value);
    }

    /** The field lies between the two values, both included. */
    public SqlWhere between(String field, Object from, Object to) {
        return add(field + " between ? and ?", from, to);
    }

    /** The statement the conditions are added to. */
    public SqlText sqlText() {
        return sql;
    }

    /** Where the value may stand in the field: at its start (Right), its end (Left) or anywhere. */
    public enum LinkOptionEnum {
        All, Left, Right
    }

    public SqlWhere like(String field, String value, LinkOptionEnum option) {
        String pattern = (option == LinkOptionEnum.Right ? "" : "%") + value
                + (option == LinkOptionEnum.Left ? "" : "%");
        return add(field + " like ?", pattern);
    }

    public SqlWhere isNull(String field, boolean isNull) {
        return add(field + (isNull ? " is null" : " is not null"));
    }

    public SqlWhere in(String field, Collection<?> values) {
        if (values.isEmpty())
            return add("1=0");
        return add(field + " in (" + String.join(",", values.stream().map(v -> "?").toArray(String[]::new)) + ")",
                values.toArray());
    }

    public SqlWhere or() {
        alternatives.add(new ArrayList<>());
        return this;
    }

    public SqlWhere AND() {
        SqlWhere group = new SqlWhere(root != null ? root : this, sql);
        alternatives.get(alternatives.size() - 1).add(new Condition(null, List.of(), group));
        return group;
    }

    private String render(List<Object> params) {
        List<String> parts = new ArrayList<>();
        for (List<Condition> alternative : alternatives) {
            List<String> conditions = new ArrayList<>();
            for (Condition item : alternative) {
                if (item.group != null) {
                    String text = item.group.render(params);
                    if (!text.isEmpty())
                        conditions.add("(" + text + ")");
                } else {
                    conditions.add(item.text);
                    params.addAll(item.params);
                }
            }
            if (!conditions.isEmpty())
                parts.add(String.join(" and ", conditions));
        }
        return parts.size() > 1 ? "(" + String.join(") or (", parts) + ")" : String.join("", parts);
    }

    /** Adds "where ..." to the statement and answers it. */
    public SqlText build() {
        if (root != null)
            return root.build();
        List<Object> params = new ArrayList<>();
        String text = render(params);
        if (!text.isEmpty())
            sql.add("where " + text).addParams(params);
        return sql;
    }

}
