package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

/** How the user may see the 出厂价 (see UPControlOption). */
public class ShowBottomUP {

    public static int val(IHandle handle) {
        return UPControlOption.val(handle, ShowBottomUP.class);
    }

}
