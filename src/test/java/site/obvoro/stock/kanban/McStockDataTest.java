/*
 * Tests the stock dashboard panels, which a queue builds per corp into a Redis hash and the
 * McStockData form and the SvrStockPanel services read. Each case starts from documents of this
 * and last month and waits on the queue before reading. Reading the form registers the corp for
 * the panel, and the scheduled task rebuilds the registered corps. drain and forget share the
 * Redis keys, and the order of their steps keeps late builds from leaking into the next test.
 */
package site.obvoro.stock.kanban;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.other.MemoryBuffer;
import redis.clients.jedis.Jedis;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.task.ProducerHandle;
import site.obvoro.kanban.KanbanConfig;
import site.obvoro.kanban.KanbanQueueData;
import site.obvoro.stock.StockTestBase;
import site.obvoro.stock.kanban.task.AutoUpdateStockPanel;
import site.obvoro.stock.kanban.task.QueueStockPanel;

/**
 * 库存数据汇总: P1 (五金, 15 at cost 1.8, 5 of them dull, below its safety stock 20) and P2 (电器, 4
 * at purchase price 1 as it has no cost, all dull, above its upper limit 3), with documents of this
 * month and the last.
 */
class McStockDataTest extends StockTestBase {
    private static final String PANEL = "SvrStockPanel";

    @Autowired
    private AutoUpdateStockPanel task;

    /**
     * forget runs first as well, so figures or a registration left by an earlier run cannot show.
     */
    @BeforeEach
    void documents() throws Exception {
        forget();
        db.update("update PartStock set Stock_=4,MaxStock_=3 where CorpNo_=? and Code_='P2'", CORP);
        db.update("update PartStock set WarnNum_=20 where CorpNo_=? and Code_='P1'", CORP);
        db.update("update PartInfo set Class1_='电器',CostUP_=0,DullStock_=10 where CorpNo_=? and Code_='P2'", CORP);
        db.update("update PartInfo set DullStock_=5 where CorpNo_=? and Code_='P1'", CORP);
        // Only effective (Status_ 1) documents of this month count. BR2 is a draft and BR3 is last
        // month's, so the scrap panel shows just BR1's 3.6.
        db.update("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,Status_,TOriAmount_) values"
                + " (?,'BR','BR1',curdate(),1,3.6),(?,'BR','BR2',curdate(),0,99),(?,'BA','BA1',curdate(),1,7),"
                + "(?,'AD','AD1',curdate(),1,20),(?,'BR','BR3',curdate() - interval 1 month,1,50)", CORP, CORP, CORP,
                CORP, CORP);
        db.update("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,Status_,TOriAmount_) values"
                + " (?,'AB','AB1',curdate(),1,40),(?,'AB','AB2',curdate() - interval 1 month,1,10)", CORP, CORP);
        db.update("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,Status_,TOriAmount_)"
                + " values (?,'BC','BC1',curdate(),1,50)", CORP);
        // DA1 has 10-4=6 of P1 still to come.
        db.update("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,InNum_,Final_,Finish_)"
                + " values (?,'DA1',1,'P1',10,4,1,0)", CORP);
        // OD2 is finished (Finish_ 1), so only OD1's 5-1=4 of P2 is still to ship.
        db.update("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_,OutNum_,Final_,Finish_)"
                + " values (?,'OD1',1,'P2',5,1,1,0),(?,'OD2',1,'P2',9,0,1,1)", CORP, CORP);
    }

    /** Waits for the builds queued so far, then forgets the test corp's figures and its registration. */
    @AfterEach
    void forget() throws Exception {
        try (Jedis redis = JedisFactory.getJedis()) {
            // Unregisters the corp before draining, so a scheduled run cannot queue it again. The
            // hash is deleted only after the drain, since a build still queued would otherwise
            // write it back.
            redis.srem("KanbanConfig." + PANEL, CORP);
        }
        drain();
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(key(CORP));
        }
    }

    @Test
    void showsThePanelsOnceTheQueueHasRun() throws Exception {
        String page = page("/forms/McStockData");
        // the first panel read queues the build, so it at least comes up empty
        assertTrue(page.replaceAll("\\s", "").contains("<h2>库存概况</h2><pclass=\"noData\">暂无数据</p>"), page);
        // Reading the form has registered the test corp for the panel.
        assertTrue(KanbanConfig.load(PANEL).contains(CORP));
        drain();
        page = page("/forms/McStockData");
        // Stock 31 is P1 15×1.8=27 plus P2 4×1. Dull 13 is P1 5×1.8=9 plus all 4 of P2, whose dull
        // mark 10 exceeds its stock.
        assertTrue(rows(page).contains("31|13|3.6|"), page);
        assertTrue(rows(page).containsAll(List.of("生产领料单|1|7|", "完工入库单|1|20|", "库存报损单|1|3.6|",
                "库存盘点单|0|0|", "五金|27|9|33.33|", "电器|4|4|100|")), page);
    }

    @Test
    void eachGetterAnswersItsPanelRows() throws Exception {
        // Queues the build directly rather than through a page read.
        new QueueStockPanel().appendToLocal(new ProducerHandle(), new KanbanQueueData(CORP));
        drain();
        // 五金's dull rate is 9/27=33.33, and the amount shares are 27/31=87.1 and 4/31=12.9. The
        // balances are P1 15+6-0=21 and P2 4+0-4=0. P1 is below its safety stock 20 and P2 above
        // its upper limit 3. This month's inflow of 60 is AB1 40 plus AD1 20, and its outflow of
        // 57 is BC1 50 plus BA1 7. Last month's inflow of 10 is AB2.
        String[][] answers = {
                { "getTopData", "{\"StockAmount_\":31.0,\"DullAmount_\":13.0,\"ScrapAmount_\":3.6}" },
                { "getCenterData", "{\"TB_\":\"BR\",\"Name_\":\"库存报损单\",\"Count_\":1,\"Amount_\":3.6}" },
                { "getStockWarnStatis", "{\"Class1_\":\"五金\",\"Total_\":1,\"Lower_\":1,\"Upper_\":0},"
                        + "{\"Class1_\":\"电器\",\"Total_\":1,\"Lower_\":0,\"Upper_\":1}" },
                { "getDullStockRate", "{\"Class1_\":\"五金\",\"StockAmount_\":27.0,\"DullAmount_\":9.0,\"Rate_\":33.33}" },
                { "getStockAmountRate", "{\"Class1_\":\"五金\",\"Amount_\":27.0,\"Rate_\":87.1},"
                        + "{\"Class1_\":\"电器\",\"Amount_\":4.0,\"Rate_\":12.9}" },
                { "getSupplyDemandAnalysis", "{\"Class1_\":\"五金\",\"Stock_\":15.0,\"PurNum_\":6.0,\"OrdNum_\":0.0,"
                        + "\"BalanceNum_\":21.0},{\"Class1_\":\"电器\",\"Stock_\":4.0,\"PurNum_\":0.0,\"OrdNum_\":4.0,"
                        + "\"BalanceNum_\":0.0}" },
                { "getInOutStock", "\"InAmount_\":10.0,\"OutAmount_\":0.0},{\"YM_\":" + YM
                        + ",\"InAmount_\":60.0,\"OutAmount_\":57.0}]" } };
        for (String[] answer : answers) {
            String json = mvc.perform(MockMvcRequestBuilders.post("/services/" + PANEL + "." + answer[0])
                    .session(session).contentType(MediaType.APPLICATION_JSON).content("{}")).andReturn().getResponse()
                    .getContentAsString(StandardCharsets.UTF_8);
            assertTrue(json.startsWith("{\"result\":true") && json.contains(answer[1]), answer[0] + ": " + json);
        }
    }

    @Test
    void theTaskRefreshesTheRegisteredCorpsUnlessSwitchedOff() throws Exception {
        // Registers the corp so the task picks it up.
        KanbanConfig.extend(PANEL, CORP);
        // With task service switched off, run must queue nothing, so after the drain the hash
        // field is still absent.
        System.setProperty("enableTaskService", "false");
        try {
            task.run();
        } finally {
            System.clearProperty("enableTaskService");
        }
        drain();
        assertNull(field("top_data_"));

        task.run();
        drain();
        assertTrue(field("top_data_").contains("\"StockAmount_\":31.0"), field("top_data_"));
        // Raising P1 to 25 makes the stock amount 25×1.8=45 plus 4, which is 49. The run-at-start
        // property naming this task lets runAtStart rebuild it.
        db.update("update PartStock set Stock_=25 where CorpNo_=? and Code_='P1'", CORP);
        System.setProperty("obvoro.tasks.run-at-start", "AutoUpdateStockPanel");
        try {
            task.runAtStart();
        } finally {
            System.clearProperty("obvoro.tasks.run-at-start");
        }
        drain();
        assertTrue(field("top_data_").contains("\"StockAmount_\":49.0"), field("top_data_"));
    }

    @Test
    void aCorpWithNoStockGetsItsPanelsBuiltAgainWhenRead() throws Exception {
        // With all stock at zero the build still writes every field, and the amount-rate panel is
        // empty.
        db.update("update PartStock set Stock_=0 where CorpNo_=?", CORP);
        page("/forms/McStockData");
        drain();
        assertFalse(field("top_data_").isEmpty());
        assertEquals("{\"head\":{},\"body\":[]}", field("stock_amount_rate_"));
        // Stock of 2 of P1 at cost 1.8 gives 3.6 once the next read has rebuilt the panels.
        db.update("update PartStock set Stock_=2 where CorpNo_=? and Code_='P1'", CORP);
        page("/forms/McStockData");
        drain();
        assertTrue(field("stock_amount_rate_").contains("\"Amount_\":3.6"), field("stock_amount_rate_"));
    }

    private static String key(String corpNo) {
        // The hash key of one corp's figures, built with the kanban buffer type from the panel
        // name and corp number.
        return MemoryBuffer.buildKey(BufferType.getKanBan, PANEL + "." + corpNo, "10");
    }

    private static String field(String field) {
        try (Jedis redis = JedisFactory.getJedis()) {
            return redis.hget(key(CORP), field);
        }
    }

    /** Waits until the queue has built the figures of all it held: one worker takes them in turn. */
    private static void drain() throws InterruptedException {
        // The consignment corp's build serves as a marker. Its key is deleted, its build is queued
        // behind the rest, and its key is polled up to 100 times every 100 ms, about ten seconds.
        // Because one worker takes the items in turn, the marker key appearing means every earlier
        // build has finished. The marker key is then deleted again.
        try (Jedis redis = JedisFactory.getJedis()) {
            redis.del(key(CSM_CORP));
            new QueueStockPanel().appendToLocal(new ProducerHandle(), new KanbanQueueData(CSM_CORP));
            for (int i = 0; i < 100 && !redis.exists(key(CSM_CORP)); i++)
                Thread.sleep(100);
            assertTrue(redis.exists(key(CSM_CORP)), "the queue did not run");
            redis.del(key(CSM_CORP));
        }
    }

}
