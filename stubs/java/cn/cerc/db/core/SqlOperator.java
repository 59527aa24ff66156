// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Writes a record to a table: the fields declared on it, less its identity field. */
public class SqlOperator {
    private String table;

    public SqlOperator(IHandle handle, SqlServerType type) {
    }

    public void setTable(String table) {
        this.table = table;
    }

    public boolean insert(Connection connection, DataRow record) {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        record.items().forEach((field, value) -> {
            FieldMeta meta = record.fields().get(field);
            if (meta != null && !meta.identification()) {
                names.add(field);
                values.add(value);
            }
        });
        String text = String.format("insert into %s (%s) values (%s)", table, String.join(",", names),
                String.join(",", names.stream().map(n -> "?").toArray(String[]::new)));
        try (PreparedStatement ps = connection.prepareStatement(text)) {
            SqlQuery.bind(ps, values);
            return ps.executeUpdate() == 1;
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

}
