package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

/** How the user may see the 进货价 (see UPControlOption). */
public class ShowInUP {

    public static int val(IHandle handle) {
        return UPControlOption.val(handle, ShowInUP.class);
    }

}
