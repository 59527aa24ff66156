package site.obvoro.common.stock.bo;

import java.util.List;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The stock of a part in one warehouse now: the latest month row of StockNum up to this month (a
 * month with no movement yet has no row of its own).
 */
public class GetStockDetail {

    /** The quantity in stock; 0 when the warehouse has none booked. */
    public static double getStockNum(IHandle handle, String partCode, String cwCode) {
        MysqlQuery ds = open(handle, partCode, cwCode);
        return ds.eof() ? 0 : ds.getDouble("Stock_");
    }

    /** The quantity available; 0 when the warehouse has none booked. */
    public static double getAvaiNum(IHandle handle, String partCode, String cwCode) {
        MysqlQuery ds = open(handle, partCode, cwCode);
        return ds.eof() ? 0 : ds.getDouble("AvaiStock_");
    }

    private static MysqlQuery open(IHandle handle, String partCode, String cwCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Stock_,AvaiStock_ from %s", "StockNum");
        ds.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("PartCode_", partCode)
                .eq("CWCode_", cwCode)
                .build();
        ds.add("and YM_<=?").sql().addParams(List.of(new Datetime().getYearMonth()));
        ds.add("order by YM_ desc");
        ds.sql().setMaximum(1);
        return ds.open();
    }

}
