package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

/** A document takes the day it is confirmed as its date. */
public class UpdateTBDateToEffectiveDate extends CorpOption {

    @Override
    public String getTitle() {
        return "单据日期更新为生效日期";
    }

    public static boolean isOn(IHandle handle) {
        return isOn(handle, UpdateTBDateToEffectiveDate.class.getSimpleName());
    }

}
