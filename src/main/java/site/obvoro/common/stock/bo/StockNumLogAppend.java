package site.obvoro.common.stock.bo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/** The log of stock changes (库存修改日志, StockNumLog), one row per change of a document line. */
public class StockNumLogAppend {

    /**
     * Logs a change of num (in when positive, out when negative) of a part in a warehouse, made
     * by the document tbNo; type is the document's status after it (0 draft, 1 confirmed). Called
     * before the change is booked, so the warehouse's stock read now is the stock before it.
     */
    public void append(IHandle handle, String tbNo, FastDate tbDate, String partCode, String cwCode, double num,
            int type) {
        double curStock = GetStockDetail.getStockNum(handle, partCode, cwCode);
        BuildQuery f = new BuildQuery(handle);
        f.setMaximum(0);
        f.add("select * from %s", "StockNumLog");
        MysqlQuery ds = f.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("TBNo_", tbNo);
        ds.setValue("TBDate_", tbDate);
        ds.setValue("PartCode_", partCode);
        ds.setValue("CWCode_", cwCode);
        ds.setValue("Status_", type);
        ds.setValue("CurStock_", curStock);
        ds.setValue("InNum_", num > 0 ? num : 0);
        ds.setValue("OutNum_", num < 0 ? -num : 0);
        ds.setValue("NewStock_", curStock + num);
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }

}
