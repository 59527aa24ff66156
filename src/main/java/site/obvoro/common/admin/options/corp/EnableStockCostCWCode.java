package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

/** Costs are kept per warehouse (按仓别核算成本), not per product of the corp. */
public class EnableStockCostCWCode extends CorpOption {

    @Override
    public String getTitle() {
        return "启用仓别成本核算";
    }

    public static boolean isOn(IHandle handle) {
        return isOn(handle, EnableStockCostCWCode.class.getSimpleName());
    }

}
