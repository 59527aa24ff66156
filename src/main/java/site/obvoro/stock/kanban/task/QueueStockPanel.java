package site.obvoro.stock.kanban.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.db.redis.RedisRecord;
import cn.cerc.mis.core.WebSession;
import cn.cerc.mis.other.MemoryBuffer;
import redis.clients.jedis.Jedis;
import site.obvoro.common.core.BufferType;
import site.obvoro.kanban.KanbanQueueData;
import site.obvoro.stock.kanban.services.SvrStockPanel;

/**
 * The queue that builds a corp's stock kanban. appendToLocal puts the corp on this process's queue
 * (once while it waits) and one worker builds the panels from the stock and document tables, then
 * writes them together into the Redis hash that SvrStockPanel's getters read, a DataSet as JSON a
 * field. The hash lasts RedisRecord.TIMEOUT seconds; AutoUpdateStockPanel refreshes it before.
 *
 * Amounts are at cost (PartInfo.CostUP_, else InUP_) for stock, and the documents' totals
 * (TOriAmount_) for documents; documents count when confirmed (Status_ 1). The panels by class
 * group the products by their first class (Class1_).
 */
public class QueueStockPanel {
    private static final Logger log = LoggerFactory.getLogger(QueueStockPanel.class);
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, QueueStockPanel.class.getSimpleName());
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<String> waiting = ConcurrentHashMap.newKeySet();
    private static final String COST = "if(pi.CostUP_<>0,pi.CostUP_,pi.InUP_)";
    /** The documents of the centre panel, by kind. */
    private static final Map<String, String> CENTER = new LinkedHashMap<>();
    /** The head tables of the documents that bring stock in and take it out, with their kinds. */
    private static final Map<String, List<String>> IN = new LinkedHashMap<>();
    private static final Map<String, List<String>> OUT = new LinkedHashMap<>();
    /** How many months, this one the last, the in and out panel shows. */
    private static final int MONTHS = 6;

    static {
        CENTER.put("BA", "生产领料单");
        CENTER.put("AD", "完工入库单");
        CENTER.put("BR", "库存报损单");
        CENTER.put("AE", "库存盘点单");
        IN.put("TranA2H", List.of("AB"));
        IN.put("TranC2H", List.of("AD", "AO", "AM"));
        IN.put("TranB2H", List.of("AG", "AI"));
        OUT.put("TranB1H", List.of("BC"));
        OUT.put("TranB2H", List.of("BE"));
        OUT.put("TranC2H", List.of("BA", "BI", "BO"));
        OUT.put("TranA2H", List.of("BG"));
    }

    /**
     * Queues a build of the corp's panels; a corp already waiting is not queued twice. The build
     * runs for the corp of the message, whoever the caller (handle) is.
     */
    public void appendToLocal(IHandle handle, KanbanQueueData data) {
        String corpNo = data.getCorpNo();
        if (!waiting.add(corpNo))
            return;
        worker.execute(() -> {
            waiting.remove(corpNo);
            try {
                execute(data);
            } catch (RuntimeException e) {
                log.error("stock kanban of corp {} not built: {}", corpNo, e.getMessage(), e);
            }
        });
    }

    private void execute(KanbanQueueData data) {
        String corpNo = data.getCorpNo();
        Handle handle = new Handle();
        handle.setSession(new WebSession(corpNo, "", "", ""));
        Datetime now = new Datetime();

        DataSet byClass = stockByClass(handle, corpNo);
        DataSet center = centerData(handle, corpNo, now);
        Map<String, String> fields = new HashMap<>();
        fields.put("top_data_", topData(byClass, center).json());
        fields.put("center_data_", center.json());
        fields.put("stock_warn_statis_", stockWarnStatis(handle, corpNo).json());
        fields.put("dull_stock_rate_", dullStockRate(byClass).json());
        fields.put("stock_amount_rate_", stockAmountRate(byClass).json());
        fields.put("supply_demand_analysis", supplyDemandAnalysis(handle, corpNo).json());
        fields.put("inout_stock_", inOutStock(handle, corpNo, now).json());

        String key = MemoryBuffer.buildKey(BufferType.getKanBan,
                String.join(".", SvrStockPanel.class.getSimpleName(), corpNo), Utils.intToStr(10));
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.hset(key, fields);
            redis.expire(key, RedisRecord.TIMEOUT);
        }
    }

    /** The stock amount of each class, and of its dull stock (PartInfo.DullStock_, at most the stock). */
    private DataSet stockByClass(IHandle handle, String corpNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pi.Class1_,sum(ps.Stock_*%s) as StockAmount_,", COST);
        ds.add("sum(if(pi.DullStock_>0,least(pi.DullStock_,ps.Stock_),0)*%s) as DullAmount_", COST);
        ds.add("from %s pi", "PartInfo");
        ds.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        ds.add("where pi.CorpNo_=? and ps.Stock_>0");
        ds.add("group by pi.Class1_ order by pi.Class1_");
        ds.sql().addParams(List.of(corpNo));
        ds.open();
        DataSet result = new DataSet();
        for (DataRow row : ds.records()) {
            result.append();
            result.setValue("Class1_", row.getString("Class1_"));
            result.setValue("StockAmount_", row.getDouble("StockAmount_", -2));
            result.setValue("DullAmount_", row.getDouble("DullAmount_", -2));
        }
        return result;
    }

    /** 库存金额, 呆滞库存金额, and 报废报损金额 (the stock loss documents of this month). */
    private DataSet topData(DataSet byClass, DataSet center) {
        double stockAmount = 0;
        double dullAmount = 0;
        for (DataRow row : byClass.records()) {
            stockAmount += row.getDouble("StockAmount_");
            dullAmount += row.getDouble("DullAmount_");
        }
        DataSet result = new DataSet();
        result.append();
        result.setValue("StockAmount_", Utils.roundTo(stockAmount, -2));
        result.setValue("DullAmount_", Utils.roundTo(dullAmount, -2));
        result.setValue("ScrapAmount_", center.locate("TB_", "BR") ? center.getDouble("Amount_") : 0);
        return result;
    }

    /** The confirmed documents of this month of each kind of the centre panel: how many, and their amount. */
    private DataSet centerData(IHandle handle, String corpNo, Datetime now) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select TB_,count(*) as Count_,sum(TOriAmount_) as Amount_ from %s", "TranC2H");
        ds.add("where CorpNo_=? and Status_=1 and TBDate_ between ? and ?");
        ds.add("and TB_ in (?,?,?,?) group by TB_");
        ds.sql().addParams(List.of(corpNo, now.toMonthBof().getDate(), now.toMonthEof().getDate()));
        ds.sql().addParams(new ArrayList<>(CENTER.keySet()));
        ds.open();
        DataSet result = new DataSet();
        CENTER.forEach((tb, name) -> {
            boolean found = ds.locate("TB_", tb);
            result.append();
            result.setValue("TB_", tb);
            result.setValue("Name_", name);
            result.setValue("Count_", found ? ds.getInt("Count_") : 0);
            result.setValue("Amount_", found ? ds.current().getDouble("Amount_", -2) : 0);
        });
        return result;
    }

    /** Of each class, the products in stock, and those below their safety stock or above its upper limit. */
    private DataSet stockWarnStatis(IHandle handle, String corpNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pi.Class1_,count(*) as Total_,");
        ds.add("sum(ps.WarnNum_<>0 and ps.Stock_<ps.WarnNum_) as Lower_,");
        ds.add("sum(ps.MaxStock_<>0 and ps.Stock_>ps.MaxStock_) as Upper_");
        ds.add("from %s pi", "PartInfo");
        ds.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        ds.add("where pi.CorpNo_=?");
        ds.add("group by pi.Class1_ order by pi.Class1_");
        ds.sql().addParams(List.of(corpNo));
        ds.open();
        DataSet result = new DataSet();
        for (DataRow row : ds.records()) {
            result.append();
            result.setValue("Class1_", row.getString("Class1_"));
            result.setValue("Total_", row.getInt("Total_"));
            result.setValue("Lower_", row.getInt("Lower_"));
            result.setValue("Upper_", row.getInt("Upper_"));
        }
        return result;
    }

    /** Of each class, the share (%) of its stock amount that is dull. */
    private DataSet dullStockRate(DataSet byClass) {
        DataSet result = new DataSet();
        for (DataRow row : byClass.records()) {
            double stockAmount = row.getDouble("StockAmount_");
            result.append();
            result.current().copyValues(row);
            double dullAmount = row.getDouble("DullAmount_");
            result.setValue("Rate_", stockAmount == 0 ? 0 : Utils.roundTo(dullAmount * 100 / stockAmount, -2));
        }
        return result;
    }

    /** Of each class, its stock amount and its share (%) of the whole. */
    private DataSet stockAmountRate(DataSet byClass) {
        double total = 0;
        for (DataRow row : byClass.records())
            total += row.getDouble("StockAmount_");
        DataSet result = new DataSet();
        for (DataRow row : byClass.records()) {
            result.append();
            result.setValue("Class1_", row.getString("Class1_"));
            result.setValue("Amount_", row.getDouble("StockAmount_"));
            result.setValue("Rate_", total == 0 ? 0 : Utils.roundTo(row.getDouble("StockAmount_") * 100 / total, -2));
        }
        return result;
    }

    /**
     * Of each class, the stock, what is still to come of the confirmed purchases (PurB) and still to
     * go of the confirmed orders (OrdB), and the balance: stock + purchases - orders.
     */
    private DataSet supplyDemandAnalysis(IHandle handle, String corpNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select pi.Class1_,sum(ifnull(ps.Stock_,0)) as Stock_,");
        ds.add("sum(ifnull(pb.Num_,0)) as PurNum_,sum(ifnull(ob.Num_,0)) as OrdNum_");
        ds.add("from %s pi", "PartInfo");
        ds.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        ds.add("left join (select PartCode_,sum(Num_-InNum_) as Num_ from %s", "PurB");
        ds.add("where CorpNo_=? and Final_=1 and Finish_=0 group by PartCode_) pb on pb.PartCode_=pi.Code_");
        ds.add("left join (select PartCode_,sum(Num_-OutNum_) as Num_ from %s", "OrdB");
        ds.add("where CorpNo_=? and Final_=1 and Finish_=0 group by PartCode_) ob on ob.PartCode_=pi.Code_");
        ds.add("where pi.CorpNo_=?");
        ds.add("group by pi.Class1_ having Stock_<>0 or PurNum_<>0 or OrdNum_<>0 order by pi.Class1_");
        ds.sql().addParams(List.of(corpNo, corpNo, corpNo));
        ds.open();
        DataSet result = new DataSet();
        for (DataRow row : ds.records()) {
            double stock = row.getDouble("Stock_");
            double purNum = row.getDouble("PurNum_");
            double ordNum = row.getDouble("OrdNum_");
            result.append();
            result.setValue("Class1_", row.getString("Class1_"));
            result.setValue("Stock_", stock);
            result.setValue("PurNum_", purNum);
            result.setValue("OrdNum_", ordNum);
            result.setValue("BalanceNum_", stock + purNum - ordNum);
        }
        return result;
    }

    /** The amounts of the confirmed documents that brought stock in and took it out, a month each. */
    private DataSet inOutStock(IHandle handle, String corpNo, Datetime now) {
        Datetime from = now.inc(DateType.Month, 1 - MONTHS);
        DataSet result = new DataSet();
        for (int i = 0; i < MONTHS; i++) {
            result.append();
            result.setValue("YM_", Integer.parseInt(from.inc(DateType.Month, i).getYearMonth()));
            result.setValue("InAmount_", 0.0);
            result.setValue("OutAmount_", 0.0);
        }
        IN.forEach((table, kinds) -> addAmounts(handle, corpNo, table, kinds, from, now, result, "InAmount_"));
        OUT.forEach((table, kinds) -> addAmounts(handle, corpNo, table, kinds, from, now, result, "OutAmount_"));
        for (DataRow row : result.records()) {
            row.setValue("InAmount_", Utils.roundTo(row.getDouble("InAmount_"), -2));
            row.setValue("OutAmount_", Utils.roundTo(row.getDouble("OutAmount_"), -2));
        }
        return result;
    }

    private void addAmounts(IHandle handle, String corpNo, String table, List<String> kinds, Datetime from,
            Datetime to, DataSet result, String field) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select year(TBDate_)*100+month(TBDate_) as YM_,sum(TOriAmount_) as Amount_ from %s", table);
        ds.add("where CorpNo_=? and Status_=1 and TBDate_ between ? and ?");
        ds.sql().addParams(List.of(corpNo, from.toMonthBof().getDate(), to.toMonthEof().getDate()));
        ds.add("and TB_ in (%s) group by YM_", String.join(",", kinds.stream().map(tb -> "?").toList()));
        ds.sql().addParams(new ArrayList<>(kinds));
        ds.open();
        for (DataRow row : ds.records())
            if (result.locate("YM_", row.getInt("YM_")))
                result.setValue(field, result.getDouble(field) + row.getDouble("Amount_"));
    }

}
