// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;

/** A query on MariaDB. */
public class MysqlQuery extends SqlQuery {

    public MysqlQuery(IHandle handle) {
        super(handle);
    }

    @Override
    public MysqlQuery add(String text, Object... args) {
        super.add(text, args);
        return this;
    }

    @Override
    public MysqlQuery open() {
        super.open();
        return this;
    }

}
