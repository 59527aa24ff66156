package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/** The user's option: seconds between automatic saves of a document being edited; 0 for none. */
public class TranAutoSave {

    public static int getSecond(IHandle handle) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("UserCode_", handle.getUserCode());
        f.byField("Code_", TranAutoSave.class.getSimpleName());
        f.add("select Value_ from %s", "UserOptions");
        MysqlQuery ds = f.open();
        return ds.eof() ? 0 : ds.getInt("Value_");
    }

}
