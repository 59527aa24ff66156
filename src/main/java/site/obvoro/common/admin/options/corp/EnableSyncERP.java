/*
 * Reads the corp switch 启用与ERP软件同步 (enable sync with ERP software), kept in VineOptions under the
 * key EnableSyncERP.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class EnableSyncERP extends CorpOption {

    @Override
    public String getTitle() {
        return "启用与ERP软件同步";
    }

    /**
     * Only the value "on" turns it on.
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableSyncERP.class.getSimpleName());
    }

}
