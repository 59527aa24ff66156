package site.obvoro.common.core.other;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.stock.bo.StockData;

/** A ledger that UpdateManager books stock changes into. */
public interface IBook {

    /** Books one change, dated in the month bookMonth (yyyyMM). */
    void update(IHandle handle, String bookMonth, StockData data) throws DataException;

}
