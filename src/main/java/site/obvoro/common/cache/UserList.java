package site.obvoro.common.cache;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/** Names of users by code. */
public class UserList {

    /** The user's name, or empty when no user has that code. */
    public static String getName(String userCode) {
        BuildQuery f = new BuildQuery(new Handle());
        f.add("select Name_ from %s", "UserInfo");
        f.byField("Code_", userCode);
        MysqlQuery ds = f.open();
        return ds.eof() ? "" : ds.getString("Name_");
    }

}
