package site.obvoro.common.pdm;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

/** Settings of the products module. */
public class PdmTools {

    /** Users see only the product classes granted to them (UserAccredit). */
    public static boolean enableUserAccredit(IHandle handle) {
        return CorpOption.isOn(handle, "EnableUserAccredit");
    }

}
