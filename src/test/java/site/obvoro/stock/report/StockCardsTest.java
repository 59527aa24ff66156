/*
 * Calls three stock report cards through the service endpoint and checks the figures each returns
 * against stock documents set up by documents() and a few rows written here.
 */
package site.obvoro.stock.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.FastDate;
import site.obvoro.stock.StockDocumentsTestBase;

/** The stock cards, over /services. */
class StockCardsTest extends StockDocumentsTestBase {

    /**
     * Turns a card's answer into a map keyed by key_. A row with value_ maps to that single value,
     * and any other row maps to the pair [value1_, value2_], so two-series cards compare against
     * two-element lists. Collectors.toMap throws on a repeated key_, so a card that repeats a key
     * fails here.
     */
    private Map<Object, Object> figures(String card) throws Exception {
        return body(service(card + ".execute", "{}")).stream().collect(Collectors.toMap(r -> r.get("key_"),
                r -> r.containsKey("value_") ? r.get("value_") : List.of(r.get("value1_"), r.get("value2_"))));
    }

    @Test
    void summarisesTodaysStock() throws Exception {
        documents();
        // A purchase head dated today with Status_ 1 is what makes today's online purchase count
        // 1.
        db.update("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_) values (?,'DA','DA1',curdate(),'S1',1)",
                CORP);
        // Raising P1's warning level to 20 is what the shortage warning count of 1 rests on.
        db.update("update PartStock set WarnNum_=20 where CorpNo_=? and Code_='P1'", CORP);
        assertEquals(Map.of("当天出库单据数量", 1, "当天入库单据数量", 1, "今日在线采购单数", 1, "库存不足预警数", 1, "采购供应商总计", 1),
                figures("SvrCardStockSummary"));
    }

    @Test
    void totalsTheMonthsOfTheLastYear() throws Exception {
        documents();
        Map<Object, Object> months = figures("SvrCardStockInOutTotal");
        assertEquals(12, months.size());
        // The key is the current month as the first seven characters of FastDate's text, for
        // example 2024-05. This month's pair is 14.0 in and 3.0 out.
        assertEquals(List.of(14.0, 3.0), months.get(new FastDate().toString().substring(0, 7)));
    }

    @Test
    void countsTheProductsOfEachClass() throws Exception {
        // No documents() call here, so the count of two 五金 products comes from the base data
        // alone.
        assertEquals(Map.of("五金", 2), figures("SvrCardStockClassAnalysis"));
        // its method taking only the handle, called by itself
        assertEquals(List.of(Map.of("name_", "五金", "value_", 2)),
                body(service("SvrCardStockClassAnalysis.getStockByClass", "{}")));
    }

}
