/*
 * Reads the corp switch 启用件数输入 (enable package count input), kept in VineOptions under the key
 * EnablePackageNumInput.
 */
package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

public class EnablePackageNumInput extends CorpOption {

    @Override
    public String getTitle() {
        return "启用件数输入";
    }

    /**
     * An unset option reads false, since empty is not "on".
     */
    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnablePackageNumInput.class.getSimpleName());
    }

}
