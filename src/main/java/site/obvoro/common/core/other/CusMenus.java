package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;

/** The optional menus (选购菜单) a corp has ordered, kept in CusMenus. */
public class CusMenus {

    public static boolean isOrderMenu(IHandle handle, String menuCode) {
        BuildQuery f = new BuildQuery(handle);
        f.add("select Code_ from %s", "CusMenus");
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("Code_", menuCode);
        return !f.open().eof();
    }

}
