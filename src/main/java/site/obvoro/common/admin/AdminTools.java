package site.obvoro.common.admin;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.admin.options.CorpOption;

/** Checks of the admin module that other modules call. */
public class AdminTools {

    /**
     * The corp's validity (有效期, corp option ValidityDate, a date yyyy-MM-dd) covers the date of a
     * stock change; when it does not, raise refuses the change, else the answer is false.
     */
    public static boolean ValidityDate(IHandle handle, FastDate date, boolean raise) throws DataValidateException {
        String value = CorpOption.getValue(handle, "ValidityDate");
        if (value.isEmpty() || date.toString().compareTo(value) <= 0)
            return true;
        if (raise)
            throw new DataValidateException(String.format("单据日期 %s 已超过有效期 %s，不允许变更库存！", date, value));
        return false;
    }

}
