/*
 * Reads the corp switch 打印可用库存 (print available stock), kept in VineOptions under this class's
 * simple name.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class AvailableStockOption extends CorpOption {

    @Override
    public String getTitle() {
        return "打印可用库存";
    }

    /**
     * False when the corp never set it, since getValue then gives an empty string.
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, AvailableStockOption.class.getSimpleName());
    }

}
