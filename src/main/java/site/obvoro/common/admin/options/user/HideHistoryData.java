/*
 * Reads the signed-in user's own switch from UserOptions, keyed by corp, user code and this
 * class's simple name; HideHistory keeps a day count under its own key instead.
 */
package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/** The user's option: searches show only the documents of the last days. */
public class HideHistoryData {

    public static boolean isOn(IHandle handle) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("UserCode_", handle.getUserCode());
        f.byField("Code_", HideHistoryData.class.getSimpleName());
        f.add("select Value_ from %s", "UserOptions");
        MysqlQuery ds = f.open();
        // Off when the user has no row or the value is anything but "on".
        return !ds.eof() && "on".equals(ds.getString("Value_"));
    }

}
