/*
 * Drives the quick stock adjustment form through the dispatcher. One case searches a warehouse,
 * saves a counted stock and checks the monthly StockNum row. It then opens the per-warehouse
 * adjustment of a product and sends a print. The other checks the lot views built from lot
 * receipts, issues and reject records.
 */
package site.obvoro.stock.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.stock.StockTestBase;

/** 快速调整库存 (TFrmTranHA) through the dispatcher. */
class TFrmTranHATest extends StockTestBase {

    @Test
    void adjustsTheStockOfAWarehouse() throws Exception {
        String page = post("/forms/TFrmTranHA", "submit", "search", "CWCode_", "W2").getContentAsString();
        // The W2 search shows P1's stock there as 5.
        assertTrue(row(page, "P1").contains("|5|"), row(page, "P1"));
        // Setting P2's current stock in W1 to 1 must write 1 into StockNum for the month YM.
        assertTrue(post("/forms/TFrmTranHA.saveInfo", "cwCode", "W1", "remark", "盘亏", "data",
                "{\"body\":[{\"Code_\":\"P2\",\"CurWHStock_\":\"1\"}]}").getContentAsString().contains("保存信息成功！"));
        assertEquals(1, db.queryForObject("select Stock_ from StockNum where CorpNo_=? and PartCode_='P2' and CWCode_='W1'"
                + " and YM_=?", Double.class, CORP, YM));
        // adjustTag 1 lists P1 per warehouse, with W2 again holding 5.
        String detail = post("/forms/TFrmTranHA.adjustProductCW", "partCode", "P1", "adjustTag", "1").getContentAsString();
        assertTrue(row(detail, "W2").contains("|5|"));
        assertTrue(post("/forms/TFrmTranHA.sendPrint", "printClassName", "TRptTranHA", "cwCode", "W1")
                .getRedirectedUrl().endsWith("FrmSendPrint"));
    }

    @Test
    void gradesOfTheLots() throws Exception {
        // Lot L1 of P1 comes in 12 by AB1 (Type_ 0) and goes out 2 by BC1 (Type_ 1), both
        // effective.
        db.update("insert into t_lotno_detail (CorpNo_,TBNo_,PartCode_,LotNo_,CWCode_,Type_,Num_,Final_) values"
                + " (?,'AB1','P1','L1','W1',0,12,1),(?,'BC1','P1','L1','W1',1,2,1)", CORP, CORP);
        db.update("insert into t_proday_detail (CorpNo_,PartCode_,LotNo_,Reject_) values (?,'P1','L1',3)", CORP);
        assertTrue(row(page("/forms/TFrmTranHA.searchRejectNumTotal"), "螺丝 M8").contains("|10|"));
        String detail = page("/forms/TFrmTranHA.searchDetail");
        assertTrue(row(detail, "BC1").contains("螺丝 M8") && row(detail, "BC1").contains("|2|"), detail);
        // The remaining stock 10 is the 12 received less the 2 issued.
        assertTrue(detail.contains("剩余库存：<strong>10<"), detail);
    }

}
