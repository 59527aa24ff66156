/*
 * Returns nonzero stock rows for the current corp. When CWCode_ is "TOTAL" it reads the part's
 * total from PartStock; otherwise it reads the per-warehouse figure for the current year-month
 * from StockNum. An absent input field stays an empty string.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.IService;

public class TAppSyncERP_getPartStock implements IService {// 读取商品本期和公司别对应的库位库存中的仓库库存

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {// CWCode_,PartCode_
        DataRow head = dataIn.head();
        String cwCode = "";
        String partCode = "";
        BuildQuery f = new BuildQuery(handle);
        // -1 sets no row limit, so every matching row is returned.
        f.dataSet().setMaximum(-1);
        f.byField("CorpNo_", handle.getCorpNo());
        if (head.exists("CWCode_")) {
            cwCode = head.getString("CWCode_");
        }
        if (head.exists("PartCode_")) {
            partCode = head.getString("PartCode_");
        }
        f.byParam("Stock_<>0");
        // Only the exact text "TOTAL" selects the PartStock branch; an empty or absent CWCode_
        // falls through to the StockNum branch.
        if (("".equals(cwCode) == false) && ("TOTAL".equals(cwCode))) {// 如果"仓库代码"为"TOTAL",
            // 那么读取PartStock中该商品的总库存
            f.byField("Code_", partCode);
            f.add("select trim(Code_) as PartCode_,'TOTAL' as CWCode_,Stock_ from %s ", "PartStock");
        } else {// 如果不是"TOTAL",那么读取StockNum中本期的库存
            f.byField("PartCode_", partCode);
            f.byField("CWCode_", cwCode);
            // Only the current year-month is read, so stock from earlier periods is never returned
            // on this path.
            f.byField("YM_", new Datetime().getYearMonth());
            f.add("select trim(PartCode_) as PartCode_,CWCode_,Stock_ from %s", "StockNum");
        }
        f.openReadonly();
        return f.dataSet().setState(1).disableStorage();
    }

}
