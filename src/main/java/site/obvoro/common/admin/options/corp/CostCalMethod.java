package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

/** How the corp computes the cost price of its products; the value is the method's ordinal. */
public class CostCalMethod extends CorpOption {

    public enum CostCalMethodEnum {
        月末一次加权平均, 移动加权平均
    }

    @Override
    public String getTitle() {
        return "成本计算方式";
    }

    /** The corp's method; a month-end average when it never chose. */
    public static CostCalMethodEnum getMethod(IHandle handle) {
        String value = getValue(handle, CostCalMethod.class.getSimpleName());
        int index = value.matches("\\d+") ? Integer.parseInt(value) : 0;
        return index < CostCalMethodEnum.values().length ? CostCalMethodEnum.values()[index]
                : CostCalMethodEnum.月末一次加权平均;
    }

}
