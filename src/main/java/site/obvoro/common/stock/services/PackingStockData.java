package site.obvoro.common.stock.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * What the stocking table reads: the warehouses by site (stockcwlist.Group_; a site's warehouses
 * with WayDays_ are the ways to it), the stock of each product in each warehouse (its last month
 * in StockNum), the products, what left warehouses (StockNumLog) and the transfers (TranB3H/B).
 */
public class PackingStockData extends Handle {
    private final List<DataRow> warehouses;
    private Map<String, Map<String, Double>> stocks;

    public PackingStockData(IHandle handle) {
        super(handle);
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CWCode_,Group_,WayDays_ from %s", "stockcwlist");
        ds.addWhere().eq("CorpNo_", getCorpNo()).build();
        ds.add("and Disable_=0 order by WayDays_,CWCode_");
        warehouses = ds.open().records();
    }

    /** The sites, in order. */
    public List<String> groups() {
        return warehouses.stream().map(row -> row.getString("Group_")).filter(group -> !group.isEmpty()).distinct()
                .sorted().toList();
    }

    public List<String> homeWarehouses() {
        return codes(row -> row.getString("Group_").isEmpty());
    }

    public List<String> siteWarehouses() {
        return codes(row -> !row.getString("Group_").isEmpty());
    }

    /** The sales warehouses of the site. */
    public List<String> salesWarehouses(String group) {
        return codes(row -> row.getString("Group_").equals(group) && row.getInt("WayDays_") == 0);
    }

    /** The transit warehouses of the site, the fastest first. */
    public List<DataRow> transitWarehouses(String group) {
        return warehouses.stream().filter(row -> row.getString("Group_").equals(group) && row.getInt("WayDays_") > 0)
                .toList();
    }

    private List<String> codes(java.util.function.Predicate<DataRow> filter) {
        return warehouses.stream().filter(filter).map(row -> row.getString("CWCode_")).toList();
    }

    /** The stock of the product in those warehouses. */
    public double stock(String partCode, List<String> cwCodes) {
        if (stocks == null) {
            stocks = new HashMap<>();
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select s.PartCode_,s.CWCode_,s.Stock_ from %s s", "StockNum");
            ds.add("where s.CorpNo_=? and s.YM_=(select max(t.YM_) from %s t", "StockNum");
            ds.add("where t.CorpNo_=s.CorpNo_ and t.PartCode_=s.PartCode_ and t.CWCode_=s.CWCode_)");
            ds.sql().addParams(List.of(getCorpNo()));
            for (DataRow row : ds.open().records())
                stocks.computeIfAbsent(row.getString("PartCode_"), key -> new HashMap<>()).put(row.getString("CWCode_"),
                        row.getDouble("Stock_"));
        }
        Map<String, Double> items = stocks.getOrDefault(partCode, Map.of());
        return cwCodes.stream().mapToDouble(code -> items.getOrDefault(code, 0d)).sum();
    }

    /** The products (class 1003) with their quantity on purchase (PurNum_) and box size. */
    public List<DataRow> parts() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select p.Code_,p.Desc_,p.Spec_,p.BoxNum_,ifnull(s.PurNum_,0) as PurNum_ from %s p", "PartInfo");
        ds.add("left join %s s on s.CorpNo_=p.CorpNo_ and s.Code_=p.Code_", "PartStock");
        ds.addWhere().eq("p.CorpNo_", getCorpNo()).build();
        ds.add("and p.ObjType_ like '1003%' order by p.Code_");
        return ds.open().records();
    }

    /** What left those warehouses since the day, by product, transfers (AH) left out. */
    public Map<String, Double> outNum(List<String> cwCodes, FastDate from) {
        Map<String, Double> result = new HashMap<>();
        if (cwCodes.isEmpty())
            return result;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select PartCode_,sum(OutNum_) as OutNum_ from %s", "StockNumLog");
        ds.addWhere().eq("CorpNo_", getCorpNo()).in("CWCode_", cwCodes).build();
        ds.add("and TBDate_>=? and TBNo_ not like 'AH%' group by PartCode_");
        ds.sql().addParams(List.of(from));
        for (DataRow row : ds.open().records())
            result.put(row.getString("PartCode_"), row.getDouble("OutNum_"));
        return result;
    }

    /**
     * The confirmed transfers to the site's transit warehouses not yet arrived, by product: AHDate_,
     * the quantity on the way (WayStock_) and ArrivalDate_, the earliest first.
     */
    public Map<String, List<DataRow>> wayBatches(String group, List<DataRow> ways) {
        Map<String, List<DataRow>> result = new HashMap<>();
        if (ways.isEmpty())
            return result;
        Map<String, Integer> wayDays = new HashMap<>();
        ways.forEach(row -> wayDays.put(row.getString("CWCode_"), row.getInt("WayDays_")));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBDate_,h.TarWHCode_,b.PartCode_,sum(b.Num_-b.ArrivalNum_) as WayStock_ from %s h", "TranB3H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB3B");
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "AH").eq("h.Final_", true)
                .in("h.TarWHCode_", new ArrayList<>(wayDays.keySet())).build();
        ds.add("and b.IsFinish_=0 and b.Num_>b.ArrivalNum_ group by h.TBNo_,h.TBDate_,h.TarWHCode_,b.PartCode_");
        ds.add("order by h.TBDate_,h.TBNo_");
        for (DataRow row : ds.open().records()) {
            DataRow item = new DataRow();
            item.setValue("AHDate_", row.getFastDate("TBDate_"));
            item.setValue("WayStock_", row.getDouble("WayStock_"));
            item.setValue("ArrivalDate_", row.getFastDate("TBDate_")
                    .inc(DateType.Day, wayDays.get(row.getString("TarWHCode_"))).toFastDate());
            result.computeIfAbsent(row.getString("PartCode_"), key -> new ArrayList<>()).add(item);
        }
        result.values().forEach(items -> items.sort((a, b) -> a.getFastDate("ArrivalDate_")
                .compareTo(b.getFastDate("ArrivalDate_"))));
        return result;
    }

    /** What draft transfers (not confirmed) to those transit warehouses hold, by product. */
    public Map<String, Double> draftTransfers(List<DataRow> ways) {
        Map<String, Double> result = new HashMap<>();
        if (ways.isEmpty())
            return result;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.PartCode_,sum(b.Num_) as Num_ from %s h", "TranB3H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB3B");
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "AH").eq("h.Final_", false).eq("h.Status_", 0)
                .in("h.TarWHCode_", ways.stream().map(row -> row.getString("CWCode_")).toList()).build();
        ds.add("group by b.PartCode_");
        for (DataRow row : ds.open().records())
            result.put(row.getString("PartCode_"), row.getDouble("Num_"));
        return result;
    }

}
