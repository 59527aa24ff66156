package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The user sees no documents older than a number of days, kept in UserOptions under this class's
 * name (a number above 0; empty or 0 shows all).
 */
public class HideHistory {

    /** Whether the user's history is hidden; the number of days shown is put in days. */
    public static boolean isHideHistoryData(IHandle handle, Variant days) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("UserCode_", handle.getUserCode());
        f.byField("Code_", HideHistory.class.getSimpleName());
        f.add("select Value_ from %s", "UserOptions");
        MysqlQuery ds = f.open();
        int value = ds.eof() ? 0 : ds.getInt("Value_");
        days.setValue(value);
        return value > 0;
    }

}
