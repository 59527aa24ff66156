package site.obvoro.common.admin.options.corp;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.CorpOption;

/**
 * The year-month (yyyyMM) the corp's stock accounts open with (期初年月): no stock report reads a
 * day before it. A corp that never set it has its accounts open from 200001.
 */
public class AccInitYearMonth extends CorpOption {
    private static final String FIRST = "200001";

    @Override
    public String getTitle() {
        return "期初年月";
    }

    public static String getYearMonth(IHandle handle) {
        String value = getValue(handle, AccInitYearMonth.class.getSimpleName());
        return value.matches("\\d{6}") ? value : FIRST;
    }

}
