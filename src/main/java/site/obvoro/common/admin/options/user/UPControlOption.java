package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.entity.TUserUPControl;

/**
 * A user's option on how a price may be seen, kept in UserOptions under the option's class name:
 * an ordinal of TUserUPControl; a price the user has no option on is shown and may be changed.
 */
class UPControlOption {

    static int val(IHandle handle, Class<?> option) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("UserCode_", handle.getUserCode());
        f.byField("Code_", option.getSimpleName());
        f.add("select Value_ from %s", "UserOptions");
        MysqlQuery ds = f.open();
        return ds.eof() || "".equals(ds.getString("Value_")) ? TUserUPControl.upReadWrite.ordinal() : ds.getInt("Value_");
    }

}
