package site.obvoro.common.plugins;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

/** Settings of a corp that change how the stock screens work, kept with its options. */
public class CorpConfig {

    /** Users work only in the warehouses granted to them (库别权限设置, WHAccess). */
    public static boolean enableWHAccess(IHandle handle) {
        return CorpOption.isOn(handle, "EnableWHAccess");
    }

    /** Reports show the product's default warehouse. */
    public static boolean showPartDefaultCW(IHandle handle) {
        return CorpOption.isOn(handle, "ShowPartDefaultCW");
    }

    /** Reports show the cost price in place of the purchase price. */
    public static boolean changeInUPToCDPrice(IHandle handle) {
        return CorpOption.isOn(handle, "ChangeInUPToCDPrice");
    }

    /** Product lists show the product's picture. */
    public static boolean showPartImage(IHandle handle) {
        return CorpOption.isOn(handle, "ShowPartImage");
    }

    /** The corp has a validity date (有效期, option ValidityDate) that stock changes must fall within. */
    public static boolean validityDate(IHandle handle) {
        return !CorpOption.getValue(handle, "ValidityDate").isEmpty();
    }

}
