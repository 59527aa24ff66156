package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/** The user's option: documents older than so many days are hidden from searches. */
public class HideHistory {

    /** Whether the user hides old documents; days is given the number of days still shown. */
    public static boolean isHideHistoryData(IHandle handle, Variant days) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("UserCode_", handle.getUserCode());
        f.byField("Code_", HideHistory.class.getSimpleName());
        f.add("select Value_ from %s", "UserOptions");
        MysqlQuery ds = f.open();
        int value = ds.eof() || !ds.getString("Value_").matches("\\d+") ? 0 : ds.getInt("Value_");
        days.setValue(value);
        return value > 0;
    }

}
