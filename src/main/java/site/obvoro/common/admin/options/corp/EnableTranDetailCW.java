/*
 * Reads the corp switch 启用单身仓别 (enable a warehouse per document line) from VineOptions under the
 * key EnableTranDetailCW.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class EnableTranDetailCW extends CorpOption {

    @Override
    public String getTitle() {
        return "启用单身仓别";
    }

    /**
     * Off when unset or not "on".
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableTranDetailCW.class.getSimpleName());
    }

}
