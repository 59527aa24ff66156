package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;

/**
 * The user sees the documents of every salesman, not only their own (显示所有业务): on when the
 * user's value in UserOptions under this class's name is "on".
 */
public class ShowAllCus {

    public static boolean isOn(IHandle handle) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("UserCode_", handle.getUserCode());
        f.byField("Code_", ShowAllCus.class.getSimpleName());
        f.byField("Value_", "on");
        f.add("select Value_ from %s", "UserOptions");
        return !f.open().eof();
    }

}
