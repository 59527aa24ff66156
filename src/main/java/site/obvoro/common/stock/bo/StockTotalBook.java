package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.other.IBook;

/** The stock of each part in all warehouses together (PartStock), as it is now. */
public class StockTotalBook implements IBook {

    @Override
    public void update(IHandle handle, String bookMonth, StockData data) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "PartStock");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", data.getPartCode()).build();
        ds.add("for update");
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("Code_", data.getPartCode());
            ds.setValue("Stock_", 0);
            ds.setValue("AvaiStock_", 0);
            ds.setValue("AppUser_", handle.getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateKey_", Utils.newGuid());
        }
        ds.setValue("Stock_", ds.getDouble("Stock_") + data.getStock());
        ds.setValue("AvaiStock_", ds.getDouble("AvaiStock_") + data.getStock());
        if (data instanceof MrpNumStockData)
            ds.setValue("OrdNum_", ds.getDouble("OrdNum_") + ((MrpNumStockData) data).getOrdNum());
        ds.setValue("UpdateUser_", handle.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    /**
     * Asks for the date of the part's last movement to be kept. This program reads that date from
     * the stock log (StockNumLog, see TAppPartStock), which the callers write with
     * StockNumLogAppend, so the book itself has nothing more to write.
     */
    public StockTotalBook setUpdateLastDate(boolean updateLastDate) {
        return this;
    }

}
