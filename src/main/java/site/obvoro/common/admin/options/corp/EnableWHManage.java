/*
 * Reads the corp switch 启用多仓别管理 (enable multi-warehouse management), kept in VineOptions under the
 * key EnableWHManage.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class EnableWHManage extends CorpOption {

    @Override
    public String getTitle() {
        return "启用多仓别管理";
    }

    /**
     * An unset corp reads false.
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableWHManage.class.getSimpleName());
    }

}
