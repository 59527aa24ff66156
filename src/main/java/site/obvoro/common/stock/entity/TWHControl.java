package site.obvoro.common.stock.entity;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.admin.options.corp.EnableWHManage;

/**
 * Where a document names its warehouse: nowhere (one warehouse only), on the head, or on each
 * line (the corp option EnableBodyCWCode, with several warehouses).
 */
public enum TWHControl {
    whcNone, whcHead, whcBody;

    public static TWHControl getWHControl(IHandle handle) {
        if (!EnableWHManage.isOn(handle))
            return whcNone;
        return CorpOption.isOn(handle, "EnableBodyCWCode") ? whcBody : whcHead;
    }

}
