package site.obvoro.common.u9;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsImpl;

/** A customer's plug-in passing documents to the U9 ERP; not part of the program. */
public interface SearchU9Impl extends PluginsImpl {

    /** Passes the status change (-1, 0, 1) of document tbNo to U9. */
    void syncToU9(IHandle handle, String tbNo, int status) throws DataException;

}
