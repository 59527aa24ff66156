package site.obvoro.stock.services;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The figures of the stock cards: the posted documents that brought stock in (入库单 AB, 完工入库
 * AD, 其它入库 AO) and took it out (销售 BC, 零售 BE, 领料 BA, 其它出库 BO, 杂项领料 BI), purchase
 * orders (DA) and the products below their safety stock, for the caller's corp.
 */
public class SvrStockInOutStatis {
    /** The heads of the inbound documents, as table and kinds. */
    private static final String[][] IN = { { "TranA2H", "'AB'" }, { "TranC2H", "'AD','AO'" } };
    /** The heads of the outbound documents. */
    private static final String[][] OUT = { { "TranB1H", "'BC'" }, { "TranB2H", "'BE'" },
            { "TranC2H", "'BA','BO','BI'" } };

    /** outTotal: the outbound documents of today. */
    public DataSet getOutToday(IHandle handle, DataRow headIn) {
        return countToday(handle, OUT, "outTotal");
    }

    /** inTotal: the inbound documents of today. */
    public DataSet getInToday(IHandle handle, DataRow headIn) {
        return countToday(handle, IN, "inTotal");
    }

    /** num: the confirmed purchase orders of today. */
    public DataSet getOnlinePurCount(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as num from %s", "PurH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", "DA").eq("Status_", 1).eq("TBDate_", new FastDate())
                .build();
        ds.open();
        return ds.setOk();
    }

    /** warn_num_: the products whose stock is below their lower limit (WarnNum_). */
    public DataSet getStockWarn(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(*) as warn_num_ from %s", "PartStock");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).neq("WarnNum_", 0).build();
        ds.add("and Stock_<WarnNum_");
        ds.open();
        return ds.setOk();
    }

    /** num: the suppliers of the confirmed purchase orders. */
    public DataSet getSupPurCount(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select count(distinct SupCode_) as num from %s", "PurH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TB_", "DA").eq("Status_", 1).build();
        ds.open();
        return ds.setOk();
    }

    /** date_ (yyyy-MM) and stock_in_total_: what came in each month of the last twelve. */
    public DataSet getStockInTotal(IHandle handle, DataRow headIn) {
        return monthTotals(handle, IN, "stock_in_total_");
    }

    /** date_ (yyyy-MM) and stock_out_total_: what went out each month of the last twelve. */
    public DataSet getStockOutTotal(IHandle handle, DataRow headIn) {
        return monthTotals(handle, OUT, "stock_out_total_");
    }

    private static DataSet countToday(IHandle handle, String[][] heads, String field) {
        FastDate today = new FastDate();
        int total = 0;
        for (String[] head : heads) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select count(*) as num_ from %s", head[0]);
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Final_", true).eq("TBDate_", today).build();
            ds.add("and TB_ in (%s)", head[1]);
            ds.open();
            total += ds.getInt("num_");
        }
        DataSet dataOut = new DataSet();
        dataOut.append().setValue(field, total);
        return dataOut.setOk();
    }

    private static DataSet monthTotals(IHandle handle, String[][] heads, String field) {
        FastDate first = new FastDate().toMonthBof().inc(Datetime.DateType.Month, -11).toFastDate();
        Map<String, Double> totals = new HashMap<>();
        for (String[] head : heads) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select date_format(h.TBDate_,'%Y-%m') as date_,sum(b.Num_) as num_");
            ds.add("from " + head[0] + " h inner join " + head[0].replace("H", "B")
                    + " b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_");
            ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.Final_", true).build();
            ds.add("and h.TBDate_>=? and h.TB_ in (" + head[1] + ") group by date_");
            ds.sql().addParams(List.of(first));
            ds.open();
            while (ds.fetch())
                totals.merge(ds.getString("date_"), ds.getDouble("num_"), Double::sum);
        }
        DataSet dataOut = new DataSet();
        for (int i = 0; i < 12; i++) {
            String month = first.inc(Datetime.DateType.Month, i).toFastDate().toString().substring(0, 7);
            dataOut.append().setValue("date_", month).setValue(field, totals.getOrDefault(month, 0.0));
        }
        dataOut.first();
        return dataOut.setOk();
    }

}
