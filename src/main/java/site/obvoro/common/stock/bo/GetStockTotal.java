package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;

/** The stock of a part in all warehouses together, from PartStock. */
public class GetStockTotal {

    /** The quantity in stock; 0 when the part has none booked. */
    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        MysqlQuery ds = open(handle, corpNo, partCode);
        return ds.eof() ? 0 : ds.getDouble("Stock_");
    }

    /** The quantity available (in stock less what is promised); 0 when the part has none booked. */
    public static double getAvaiNum(IHandle handle, String corpNo, String partCode) {
        MysqlQuery ds = open(handle, corpNo, partCode);
        return ds.eof() ? 0 : ds.getDouble("AvaiStock_");
    }

    private static MysqlQuery open(IHandle handle, String corpNo, String partCode) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", corpNo);
        f.byField("Code_", partCode);
        f.add("select Stock_,AvaiStock_ from %s", "PartStock");
        return f.open();
    }

}
