/*
 * Reads the corp switch 启用安全库存自动计算 (enable automatic safety-stock calculation) from VineOptions
 * under this class's simple name.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class EnableAutoCountStock extends CorpOption {

    @Override
    public String getTitle() {
        return "启用安全库存自动计算";
    }

    /**
     * Any stored value other than "on" reads as off.
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableAutoCountStock.class.getSimpleName());
    }

}
