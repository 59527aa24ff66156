package site.obvoro.common.admin;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;

/** The caller's session, handed to a service of another module. */
public class CenterToken extends Handle {

    public CenterToken(IHandle handle) {
        super(handle);
    }

}
