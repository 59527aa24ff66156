/*
 * Reads the corp switch 启用出货短信通知 (enable shipment SMS notice) from VineOptions under this class's
 * simple name.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class EnableSendMobileIntro extends CorpOption {

    @Override
    public String getTitle() {
        return "启用出货短信通知";
    }

    /**
     * False when never set.
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableSendMobileIntro.class.getSimpleName());
    }

}
