package site.obvoro.common.admin.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/** An option of a corp (系统参数), kept in VineOptions under the option's class name. */
public abstract class CorpOption {

    public String getKey() {
        return getClass().getSimpleName();
    }

    public abstract String getTitle();

    /** The corp's value of the option, or empty when it was never set. */
    public static String getValue(IHandle handle, String key) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("Code_", key);
        f.add("select Value_ from %s", "VineOptions");
        MysqlQuery ds = f.open();
        return ds.eof() ? "" : ds.getString("Value_");
    }

    /** A switch option is on when its value is "on". */
    public static boolean isOn(IHandle handle, String key) {
        return "on".equals(getValue(handle, key));
    }

}
