/*
 * Reads the corp switch 草稿单据不允许打印 (draft documents may not be printed), kept in VineOptions under
 * EnableReportSecurity.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class EnableReportSecurity extends CorpOption {

    @Override
    public String getTitle() {
        return "草稿单据不允许打印";
    }

    /**
     * Unset or any value but "on" means off.
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableReportSecurity.class.getSimpleName());
    }

}
