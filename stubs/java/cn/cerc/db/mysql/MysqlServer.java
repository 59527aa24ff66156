// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.mysql;

/** The MariaDB server that application.properties names. */
public class MysqlServer {

    public MysqlClient getClient() {
        return new MysqlClient();
    }

}
