package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

/** How the user may see the 零售价 (see UPControlOption). */
public class ShowOutUP {

    public static int val(IHandle handle) {
        return UPControlOption.val(handle, ShowOutUP.class);
    }

}
