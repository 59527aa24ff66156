package site.obvoro.common.admin.options.user;

import cn.cerc.db.core.IHandle;

/** How the user may see the 批发价 (see UPControlOption). */
public class ShowWholesaleUP {

    public static int val(IHandle handle) {
        return UPControlOption.val(handle, ShowWholesaleUP.class);
    }

}
