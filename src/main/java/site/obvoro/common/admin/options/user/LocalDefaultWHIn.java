package site.obvoro.common.admin.options.user;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/** The user's option: the warehouse the user's documents come into, empty when never set (UserOptions). */
@Component
public class LocalDefaultWHIn {

    public String getValue(IHandle handle) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("UserCode_", handle.getUserCode());
        f.byField("Code_", LocalDefaultWHIn.class.getSimpleName());
        f.add("select Value_ from %s", "UserOptions");
        MysqlQuery ds = f.open();
        return ds.eof() ? "" : ds.getString("Value_");
    }

}
