// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

import cn.cerc.mis.core.Application;

/**
 * A DataSet read from MariaDB by SQL. post() and delete() write the current record back to the
 * table named after the first "from", keyed by its UID_ column. It carries the session of the
 * handle it was made with.
 */
public class SqlQuery extends DataSet implements IHandle {
    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\s+`?([A-Za-z0-9_]+)");
    private static final Map<String, Set<String>> COLUMNS = new ConcurrentHashMap<>();
    private final SqlText sql = new SqlText();
    private String table;
    // Values as read or last written, per record, to tell new records and changed fields.
    private final Map<DataRow, Map<String, Object>> saved = new IdentityHashMap<>();
    // With batch save, posted records and the keys of deleted ones wait here for save().
    private boolean batchSave;
    private final List<DataRow> posted = new ArrayList<>();
    private final List<Object> deleted = new ArrayList<>();

    private ISession session;

    public SqlQuery(IHandle handle) {
        if (handle != null)
            session = handle.getSession();
    }

    /** The session of the handle the query was made with. */
    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public SqlQuery add(String text, Object... args) {
        sql.add(text, args);
        return this;
    }

    public SqlText sql() {
        return sql;
    }

    /** At most that many records are read (-1: all). */
    public SqlQuery setMaximum(int maximum) {
        sql.setMaximum(maximum);
        return this;
    }

    /** Conditions whose build() adds "where ..." to this query's text. */
    public SqlWhere addWhere() {
        return new SqlWhere(sql);
    }

    /** Forgets the statement and the records, to build a new statement. */
    @Override
    public void clear() {
        super.clear();
        sql.clear();
        saved.clear();
    }

    public SqlQuery openReadonly() {
        return open();
    }

    public SqlQuery open() {
        Matcher m = FROM.matcher(sql.text());
        table = m.find() ? m.group(1) : null;
        records.clear();
        saved.clear();
        execute((conn) -> {
            try (PreparedStatement ps = prepare(conn, sql.text(), sql.params()); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    DataRow row = newRecord();
                    for (int i = 1; i <= meta.getColumnCount(); i++)
                        row.setValue(meta.getColumnLabel(i), rs.getObject(i));
                    records.add(row);
                    markSaved(row);
                }
            }
            return null;
        });
        first();
        return this;
    }

    /** Inserts the current record when new, else updates the fields that changed. */
    @Override
    public void post() {
        if (batchSave) {
            if (posted.stream().noneMatch(row -> row == current()))
                posted.add(current());
            return;
        }
        post(current());
    }

    /** With batch save on, post() and delete() only take note, and save() writes them together. */
    public void setBatchSave(boolean batchSave) {
        this.batchSave = batchSave;
    }

    /** Writes what post() and delete() took note of. */
    public void save() {
        for (Object uid : deleted)
            executeUpdate(String.format("delete from %s where UID_=?", table), List.of(uid));
        deleted.clear();
        for (DataRow row : posted)
            post(row);
        posted.clear();
    }

    public void post(DataRow row) {
        if (!isStorage())
            return;
        Set<String> columns = columns(table);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Map<String, Object> original = original(row);
        for (Map.Entry<String, Object> item : row.items().entrySet()) {
            String field = item.getKey();
            if (!columns.contains(field) || "UID_".equals(field))
                continue;
            // a new record takes the column's default for a field holding null
            if (original == null && item.getValue() == null)
                continue;
            if (original != null && Objects.equals(original.get(field), item.getValue()))
                continue;
            names.add(field);
            values.add(item.getValue());
        }
        if (original == null) {
            String text = String.format("insert into %s (%s) values (%s)", table, String.join(",", names),
                    String.join(",", names.stream().map(n -> "?").toArray(String[]::new)));
            Object uid = execute((conn) -> {
                try (PreparedStatement ps = conn.prepareStatement(text, Statement.RETURN_GENERATED_KEYS)) {
                    bind(ps, values);
                    ps.executeUpdate();
                    try (ResultSet keys = ps.getGeneratedKeys()) {
                        return keys.next() ? keys.getLong(1) : null;
                    }
                }
            });
            row.setValue("UID_", uid);
        } else if (!names.isEmpty()) {
            values.add(row.getValue("UID_"));
            String text = String.format("update %s set %s=? where UID_=?", table, String.join("=?,", names));
            executeUpdate(text, values);
        }
        markSaved(row);
    }

    /** Deletes the current record from the table and from this DataSet. */
    @Override
    public void delete() {
        DataRow row = current();
        if (batchSave) {
            posted.removeIf(item -> item == row);
            if (original(row) != null)
                deleted.add(row.getValue("UID_"));
        } else if (original(row) != null && isStorage())
            executeUpdate(String.format("delete from %s where UID_=?", table), List.of(row.getValue("UID_")));
        removeCurrent();
    }

    private Map<String, Object> original(DataRow row) {
        return saved.get(row);
    }

    private void markSaved(DataRow row) {
        saved.put(row, new HashMap<>(row.items()));
    }

    public static Set<String> columns(String table) {
        return COLUMNS.computeIfAbsent(table, key -> execute((conn) -> {
            Set<String> result = new LinkedHashSet<>();
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("select * from " + key + " where 1=0")) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    result.add(rs.getMetaData().getColumnName(i));
            }
            return result;
        }));
    }

    public static int executeUpdate(String text, List<Object> values) {
        return execute((conn) -> {
            try (PreparedStatement ps = prepare(conn, text, values)) {
                return ps.executeUpdate();
            }
        });
    }

    private static PreparedStatement prepare(Connection conn, String text, List<Object> values) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(text);
        bind(ps, values);
        return ps;
    }

    static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
        for (int i = 0; i < values.size(); i++) {
            Object value = values.get(i);
            if (value instanceof Datetime && ((Datetime) value).isEmpty())
                value = null;
            else if (value instanceof FastDate)
                value = java.sql.Date.valueOf(((FastDate) value).asLocalDate());
            else if (value instanceof Datetime)
                value = Timestamp.valueOf(((Datetime) value).asLocalDateTime());
            else if (value instanceof Enum)
                value = ((Enum<?>) value).ordinal();
            ps.setObject(i + 1, value);
        }
    }

    public interface SqlWork<T> {
        T run(Connection conn) throws SQLException;
    }

    public static <T> T execute(SqlWork<T> work) {
        DataSource dataSource = Application.getBean(DataSource.class);
        Connection conn = DataSourceUtils.getConnection(dataSource);
        try {
            return work.run(conn);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            DataSourceUtils.releaseConnection(conn, dataSource);
        }
    }

    /** A read-only query writes nothing back to its table; a query is writable unless made read-only. */
    public SqlQuery setReadonly(boolean readonly) {
        if (readonly)
            disableStorage();
        return this;
    }

}
