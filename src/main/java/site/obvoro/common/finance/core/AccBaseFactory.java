package site.obvoro.common.finance.core;

import cn.cerc.db.core.IHandle;

/** The accounts (会计科目) the finance documents are booked to; one chart of accounts serves every corp. */
public class AccBaseFactory {

    public static AccBaseFactory get(IHandle handle) {
        return new AccBaseFactory();
    }

    /** The account 4100-1000. */
    public String ACC_4100_1000() {
        return "4100-1000";
    }

}
