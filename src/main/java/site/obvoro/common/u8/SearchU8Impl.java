package site.obvoro.common.u8;

import java.util.List;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import cn.cerc.ui.plugins.PluginsImpl;

/** A customer's plug-in linking documents to the U8 ERP; not part of the program. */
public interface SearchU8Impl extends PluginsImpl {

    /** Refuses the change when document tbNo was already passed to U8 as one of the kinds. */
    void isSyncToU8(IHandle handle, String tbNo, List<String> kinds) throws DataException;

}
