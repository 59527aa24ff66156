/*
 * Reads the corp switch 分仓别设置安全库存 (safety stock set per warehouse), kept in VineOptions under this
 * class's simple name.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class SafetyStockSynPartStock extends CorpOption {

    @Override
    public String getTitle() {
        return "分仓别设置安全库存";
    }

    /**
     * An empty or other value reads as off.
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, SafetyStockSynPartStock.class.getSimpleName());
    }

}
