// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.mysql;

import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

import cn.cerc.mis.core.Application;

/** A connection to MariaDB, given back on close (it joins the running transaction). */
public class MysqlClient implements AutoCloseable {
    private final DataSource dataSource = Application.getBean(DataSource.class);
    private final Connection connection = DataSourceUtils.getConnection(dataSource);

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        DataSourceUtils.releaseConnection(connection, dataSource);
    }

}
