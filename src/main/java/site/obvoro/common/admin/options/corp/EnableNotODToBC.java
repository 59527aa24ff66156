/*
 * Reads the corp switch 不允许销售单生成备货单 (sales orders may not generate stocking orders) from
 * VineOptions.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class EnableNotODToBC extends CorpOption {

    @Override
    public String getTitle() {
        return "不允许销售单生成备货单";
    }

    /**
     * True only for the stored value "on"; unset reads false.
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableNotODToBC.class.getSimpleName());
    }

}
