/*
 * Reads the corp switch 签核时须手写签名 (a handwritten signature is required when signing off) from
 * VineOptions under EnableWorkFlowSign.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class EnableWorkFlowSign extends CorpOption {

    @Override
    public String getTitle() {
        return "签核时须手写签名";
    }

    /**
     * Off unless the stored value is "on".
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableWorkFlowSign.class.getSimpleName());
    }

}
