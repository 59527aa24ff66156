/*
 * Serves the stock kanban panel from a Redis hash cache instead of querying stock tables. Each of
 * the seven getters registers the caller's corp with KanbanConfig.extend, builds one hash key per
 * corp, reads its own field and parses the JSON into a DataSet. When that DataSet has no rows, the
 * getter queues a rebuild for the corp through QueueStockPanel. It still returns the empty set
 * marked ok, so a read after a cache miss shows nothing.
 */
package site.obvoro.stock.kanban.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;

import site.obvoro.common.core.BufferType;
import site.obvoro.kanban.KanbanConfig;
import site.obvoro.kanban.KanbanQueueData;
import site.obvoro.stock.kanban.task.QueueStockPanel;

@Component
@Scope("prototype")
@Description("库存看板数据汇总读取器")
@LastModified(name = "张三", date = "2024-01-08")
public class SvrStockPanel implements IService {

    @Description("顶部数据(库存金额、呆滞库存金额、报废报损金额)")
    public DataSet getTopData(IHandle handle, DataRow headIn) {
        // Registers this corp under the same name that AutoUpdateStockPanel passes to
        // KanbanConfig.load, whose corp numbers it queues for refresh every 15 minutes.
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());

        // All seven getters build this same key, so their fields live in one hash per corp; for
        // corp 123 the middle part is SvrStockPanel.123, joined with the getKanBan buffer type and
        // the string 10.
        String key = MemoryBuffer.buildKey(BufferType.getKanBan, String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10));
        String json;
        // The try-with-resources block closes the Jedis connection even if hget throws; hget
        // yields null when the key or the field is absent.
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "top_data_");
        }

        var dataSet = new DataSet().setJson(json);
        // eof is true when nothing parsed into rows, such as a missing field or an empty list;
        // every such read appends another queue entry, so repeated polls during a miss queue
        // repeatedly.
        if (dataSet.eof()) {
            new QueueStockPanel().appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        // An empty result is still marked ok, so callers get success with no rows instead of an
        // error.
        return dataSet.setOk();
    }

    @Description("中间数据(生产领料单、完工入库单、库存报损单、库存盘点单)")
    public DataSet getCenterData(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());

        String key = MemoryBuffer.buildKey(BufferType.getKanBan, String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10));
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "center_data_");
        }

        var dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            new QueueStockPanel().appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    /**
     * Follows getTopData step for step; only the hash field differs.
     */
    @Description("分类库存预警统计")
    public DataSet getStockWarnStatis(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());

        String key = MemoryBuffer.buildKey(BufferType.getKanBan, String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10));
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "stock_warn_statis_");
        }

        var dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            new QueueStockPanel().appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    @Description("库存呆滞占比(按类别)")
    public DataSet getDullStockRate(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());

        String key = MemoryBuffer.buildKey(BufferType.getKanBan, String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10));
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "dull_stock_rate_");
        }

        var dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            new QueueStockPanel().appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    @Description("库存金额占比(按分类)")
    public DataSet getStockAmountRate(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());

        String key = MemoryBuffer.buildKey(BufferType.getKanBan, String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10));
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "stock_amount_rate_");
        }

        var dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            new QueueStockPanel().appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    @Description("库存供需分析")
    public DataSet getSupplyDemandAnalysis(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());

        String key = MemoryBuffer.buildKey(BufferType.getKanBan, String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10));
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            // Unlike the other fields, this name has no trailing underscore, so whatever fills the
            // hash has to use exactly this spelling.
            json = redis.hget(key, "supply_demand_analysis");
        }

        var dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            // The queue entry carries only the corp number, not which field was missing.
            new QueueStockPanel().appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }

    @Description("进出库金额汇总")
    public DataSet getInOutStock(IHandle handle, DataRow headIn) {
        KanbanConfig.extend(SvrStockPanel.class.getSimpleName(), handle.getCorpNo());

        String key = MemoryBuffer.buildKey(BufferType.getKanBan, String.join(".", SvrStockPanel.class.getSimpleName(), handle.getCorpNo()), Utils.intToStr(10));
        String json;
        try (Jedis redis = JedisFactory.getJedis()) {
            json = redis.hget(key, "inout_stock_");
        }

        var dataSet = new DataSet().setJson(json);
        if (dataSet.eof()) {
            new QueueStockPanel().appendToLocal(handle, new KanbanQueueData(handle.getCorpNo()));
        }
        return dataSet.setOk();
    }
}
