/*
 * Reads the corp switch 启用团队预测模式 (enable team forecast mode), stored in VineOptions under the key
 * EnableForecastTeamMode.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class EnableForecastTeamMode extends CorpOption {

    @Override
    public String getTitle() {
        return "启用团队预测模式";
    }

    /**
     * Off when unset or when the value is not "on".
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableForecastTeamMode.class.getSimpleName());
    }

}
