/*
 * Tests lot tracking on trade documents: sales, retail sales and returns, purchase returns,
 * receipts, finished goods and issues. Each case builds a document, chooses or types lots through
 * the form's selectLotNo (opera 1 chooses, opera 0 makes it take effect), or calls the lot beans
 * directly as the administrator. It then checks the per-document lot rows in t_lotno_detail and
 * the per-lot totals in t_lotno_total. The setup turns on lot use for every part of the corp and
 * records lots L1 and L2 as received by AB0 into W1.
 */
package site.obvoro.stock.lotNo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.WebSession;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.stock.StockTestBase;

/**
 * The lots of the trade documents: P1 and P2 are kept by lots, received by AB0 into W1 (lot L1 of
 * P1: 10, lot L2 of P2: 6, of which 2 went out); each document has a line of each.
 */
class TradeLotNoTest extends StockTestBase {
    /**
     * A handle with the administrator's session, used to get lot beans and call services locally
     * without HTTP.
     */
    private final Handle admin = new Handle();

    @BeforeEach
    void lots() {
        admin.setSession(new WebSession(CORP, "T9000101", "管理员", ""));
        // Lot tracking is turned on for every part of the corp, so every document line needs a
        // lot.
        db.update("update PartInfo set UseLotNumber_=1 where CorpNo_=?", CORP);
        db.update("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,TBDate_,Type_,Num_,UsedNum_,CWCode_,Final_)"
                + " values (?,'P1','L1','AB0','2026-01-02',0,10,0,'W1',1),(?,'P2','L2','AB0','2026-01-02',0,6,2,'W1',1)", CORP,
                CORP);
        db.update("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_,OutNum_,FirstInNo_) values"
                + " (?,'P1','L1',10,0,'AB0'),(?,'P2','L2',6,2,'AB0')", CORP, CORP);
    }

    /** Document tbNo of kind tb in the tables head/body: P1 num1 and P2 num2 out of W1. */
    private void document(String head, String body, String tb, String tbNo, double num1, double num2) {
        db.update("insert into " + head + " (CorpNo_,TB_,TBNo_,TBDate_,WHCode_,Status_) values (?,?,?,curdate(),'W1',0)",
                CORP, tb, tbNo);
        db.update("insert into " + body + " (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,CWCode_) values"
                + " (?,?,1,'P1','螺丝','M8','个',?,'W1'),(?,?,2,'P2','螺母','M6','个',?,'W1')", CORP, tbNo, num1, CORP, tbNo,
                num2);
    }

    private Map<String, Object> lot(String partCode, String lotNo, String tbNo) {
        // queryForMap expects exactly one matching row, so a missing or doubled lot line fails the
        // test.
        return db.queryForMap("select * from t_lotno_detail where CorpNo_=? and PartCode_=? and LotNo_=? and TBNo_=?", CORP,
                partCode, lotNo, tbNo);
    }

    private double total(String partCode, String lotNo, String field) {
        // The column is named by the caller, for example InNum_, OutNum_ or SurplusNum_.
        return db.queryForObject("select " + field + " from t_lotno_total where CorpNo_=? and PartCode_=? and LotNo_=?",
                Double.class, CORP, partCode, lotNo);
    }

    private int status(String head, String tbNo) {
        return db.queryForObject("select Status_ from " + head + " where CorpNo_=? and TBNo_=?", Integer.class, CORP, tbNo);
    }

    @Test
    void sale_choosesLotsByItself_andTakesThemOut() throws Exception {
        // BC1 sells 4 of P1 and 3 of P2 from W1.
        document("TranB1H", "TranB1B", "BC", "BC1", 4, 3);
        assertTrue(row(page("/forms/TFrmTranBC.modify?tbNo=BC1"), "P2").contains("螺母|M6|个|W1|3"));
        String lotPage = page("/forms/TFrmTranBC.selectLotNo?tbNo=BC1&status=0");
        assertTrue(row(lotPage, "P1").contains("个|4"), lotPage);
        // opera 1 chooses the lots itself and stays on the lot page. The chosen L1 line of BC1
        // records AB0, the receipt it came from, as SrcNo_.
        assertEquals("TFrmTranBC.selectLotNo?tbNo=BC1&status=0",
                post("/forms/TFrmTranBC.selectLotNo", "tbNo", "BC1", "status", "0", "opera", "1").getRedirectedUrl());
        assertEquals("AB0", lot("P1", "L1", "BC1").get("SrcNo_"));
        assertEquals("TFrmTranBC.modify?tbNo=BC1",
                post("/forms/TFrmTranBC.selectLotNo", "tbNo", "BC1", "status", "0", "opera", "0").getRedirectedUrl());
        assertEquals(1, status("TranB1H", "BC1"));
        // Taking effect moves 4 onto AB0's UsedNum_ for L1, and L2's OutNum_ goes from 2 to 2+3=5.
        assertEquals(4, ((Number) lot("P1", "L1", "AB0").get("UsedNum_")).doubleValue());
        assertEquals(5, total("P2", "L2", "OutNum_"));
        // back to draft, the lots come back
        assertTrue(TradeServices.TAppTranBC.update_status.callLocal(admin, DataRow.of("TBNo_", "BC1", "Status_", 0)).isOk());
        assertEquals(0, total("P1", "L1", "OutNum_"));
    }

    @Test
    void retailSale_takesTheLotTyped() throws Exception {
        document("TranB2H", "TranB2B", "BE", "BE1", 2, 1);
        assertTrue(page("/forms/TFrmTranBE.selectLotNo?tbNo=BE1&status=0").contains("录入批号"));
        // Lot L1 is typed for P1 and the second lot is left blank; the page then lists L2 for P2.
        post("/forms/TFrmTranBE.selectLotNo", "tbNo", "BE1", "status", "0", "opera", "1", "LotNo_", "L1", "LotNo_", "");
        assertTrue(row(page("/forms/TFrmTranBE.selectLotNo?tbNo=BE1&status=0"), "P2").contains("L2"));
        assertEquals("TFrmTranBE.modify?tbNo=BE1",
                post("/forms/TFrmTranBE.selectLotNo", "tbNo", "BE1", "status", "0", "opera", "0").getRedirectedUrl());
        // The totals rise by the document's quantities: L1 from 0 to 2, L2 from 2 to 3.
        assertEquals(2, total("P1", "L1", "OutNum_"));
        assertEquals(3, total("P2", "L2", "OutNum_"));
    }

    @Test
    void purchaseReturn_takesItsLotsBackFromTheReceipt() throws Exception {
        // The purchase return BG1 takes 2 of P1 and 1 of P2 back out of W1.
        document("TranA2H", "TranA2B", "BG", "BG1", 2, 1);
        assertTrue(page("/forms/TFrmTranBG.modify?tbNo=BG1").contains("批号管理"));
        post("/forms/TFrmTranBG.selectLotNo", "tbNo", "BG1", "status", "0", "opera", "1");
        post("/forms/TFrmTranBG.selectLotNo", "tbNo", "BG1", "status", "0", "opera", "0");
        assertEquals(1, status("TranA2H", "BG1"));
        // L2's used quantity on AB0 goes from 2 to 3, and L1 records BG1 as its last issue.
        assertEquals(3, ((Number) lot("P2", "L2", "AB0").get("UsedNum_")).doubleValue());
        assertEquals("BG1", db.queryForObject("select LastOutNo_ from t_lotno_total where CorpNo_=? and LotNo_='L1'",
                String.class, CORP));
    }

    @Test
    void theLotPagesMenuModify_opensTheDocumentOfThePage() throws Exception {
        document("TranA2H", "TranA2B", "BG", "BG1", 2, 1);
        // The lot page links to modify with no document number; opened that way, modify still
        // shows BG1, the document the lot page was on.
        assertTrue(page("/forms/TFrmTranBG.selectLotNo?tbNo=BG1&status=0").contains("href=\"TFrmTranBG.modify\""));
        assertTrue(row(page("/forms/TFrmTranBG.modify"), "P2").contains("螺母|M6|个|W1|1"));
    }

    @Test
    void salesReturn_savesTheLotsTyped_andBringsThemIn() throws Exception {
        document("TranB2H", "TranB2B", "AG", "AG1", 1, 2);
        assertTrue(page("/forms/TFrmTranAG.selectLotNo?tbNo=AG1&status=0").contains("TFrmTranAG.updateLotNoData"));
        // The sales return saves lots typed per part: the new lot R1 for P1 and the existing L2
        // for P2.
        String answer = post("/forms/TFrmTranAG.updateLotNoData", "data",
                "{\"body\":[{\"PartCode_\":\"P1\",\"LotNo_\":\"R1\"},{\"PartCode_\":\"P2\",\"LotNo_\":\"L2\"}]}")
                .getContentAsString();
        assertTrue(answer.contains("保存成功"), answer);
        // A new lot's line names the return itself as its source.
        assertEquals("AG1", lot("P1", "R1", "AG1").get("SrcNo_"));
        assertTrue(row(page("/forms/TFrmTranAG.modify?tbNo=AG1"), "P1").contains("R1"));
        assertEquals("TFrmTranAG.modify?tbNo=AG1",
                post("/forms/TFrmTranAG.selectLotNo", "tbNo", "AG1", "status", "0", "opera", "save").getRedirectedUrl());
        assertEquals(1, total("P1", "R1", "InNum_"));
        // Taking effect brings 1 into R1 and 2 more into L2, whose InNum_ goes from 6 to 8.
        assertEquals(8, total("P2", "L2", "InNum_"));
        assertEquals(2, total("P2", "L2", "SurplusNum_"));
    }

    @Test
    void retailReturn_givesBackWhatWentOut() throws Exception {
        document("TranB2H", "TranB2B", "AI", "AI1", 1, 2);
        // L1 is first set to 3 issued, so the return of 1 can bring UsedNum_ down to 2.
        db.update("update t_lotno_detail set UsedNum_=3 where CorpNo_=? and LotNo_='L1'", CORP);
        db.update("update t_lotno_total set OutNum_=3 where CorpNo_=? and LotNo_='L1'", CORP);
        post("/forms/TFrmTranAI.selectLotNo", "tbNo", "AI1", "status", "0", "opera", "1", "LotNo_", "L1", "LotNo_", "L2");
        // A returned existing lot points back to its original receipt AB0.
        assertEquals("AB0", lot("P2", "L2", "AI1").get("SrcNo_"));
        post("/forms/TFrmTranAI.selectLotNo", "tbNo", "AI1", "status", "0", "opera", "0");
        assertEquals(2, ((Number) lot("P1", "L1", "AB0").get("UsedNum_")).doubleValue());
        // L2's OutNum_ goes from 2 to 0 after the return of 2.
        assertEquals(0, total("P2", "L2", "OutNum_"));
    }

    @Test
    void receipts_recordTheirLots_andTakeThemBack() throws Exception {
        // as README shows a purchase receipt (AB) and a finished goods receipt (AD) calling them
        LotNo_AB ab = Application.getBean(admin, LotNo_AB.class);
        // AB2 records 5 of lot L1 into W1. updateNum_Status with status 1 adds them to L1's
        // InNum_, 10+5=15.
        ab.save("AB2", "L1", new FastDate(), "P1", 5, "W1", "", new FastDate("2026-01-01"));
        ab.updateNum_Status("AB2", "P1", 1);
        assertEquals(15, total("P1", "L1", "InNum_"));
        // The five-argument form with status 0 takes the 5 back, leaving 10, and marks AB2's lot
        // line not final.
        ab.updateNum_Status("AB2", "L1", "P1", 5, 0);
        assertEquals(10, total("P1", "L1", "InNum_"));
        assertEquals(false, lot("P1", "L1", "AB2").get("Final_"));

        LotNo_AD ad = Application.getBean(admin, LotNo_AD.class);
        // A receipt of a lot not yet known opens its total with that receipt as the first one in.
        ad.save("AD1", "L9", new FastDate(), "P2", 3, "W1", "", new FastDate());
        assertEquals("AD1", db.queryForObject("select FirstInNo_ from t_lotno_total where CorpNo_=? and LotNo_='L9'",
                String.class, CORP));
        // Taking back 4 of a lot that holds only 3 throws instead of letting the quantity go
        // negative.
        assertEquals("商品 P2 扣减批号[L9]数量 4.0 后将变成负数！",
                assertThrows(Exception.class, () -> ad.updateNum_Status("AD1", "L9", "P2", 4, 0)).getMessage());
    }

    @Test
    void aLaterReceiptTakenBack_keepsTheLotsFirstReceipt() throws Exception {
        LotNo_AB ab = Application.getBean(admin, LotNo_AB.class);
        ab.save("AB2", "L1", new FastDate(), "P1", 5, "W1", "", new FastDate());
        ab.save("AB3", "L1", new FastDate(), "P1", 5, "W1", "", new FastDate());
        // Withdrawing AB3 must not move FirstInNo_ off AB0, the lot's first receipt.
        ab.updateNum_Status("AB3", "L1", "P1", 5, 0);
        assertEquals("AB0", db.queryForObject("select FirstInNo_ from t_lotno_total where CorpNo_=? and LotNo_='L1'",
                String.class, CORP));
    }

    @Test
    void anIssueTakenBack_leavesNoDraftAsTheLotsLastIssue() throws Exception {
        // AL9 took 2 of L1 out; AL8 is a draft that has chosen 1 of it
        db.update("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,TBDate_,Type_,Num_,CWCode_,Final_,SrcNo_)"
                + " values (?,'P1','L1','AL8',curdate(),1,1,'W1',0,'AB0'),(?,'P1','L1','AL9',curdate(),1,2,'W1',1,'AB0')",
                CORP, CORP);
        db.update("update t_lotno_total set OutNum_=2,LastOutNo_='AL9' where CorpNo_=? and LotNo_='L1'", CORP);
        // Withdrawing AL9 clears LastOutNo_ rather than pointing it at the draft AL8, which has
        // Final_ 0.
        Application.getBean(admin, LotNo_AL.class).updateNum_Status("AL9", "P1", -1);
        assertEquals("", db.queryForObject("select LastOutNo_ from t_lotno_total where CorpNo_=? and LotNo_='L1'",
                String.class, CORP));
    }

    @Test
    void aLotTypedForMoreThanItHolds_isRefusedWhenTheDocumentTakesEffect() throws Exception {
        document("TranB2H", "TranB2B", "BE", "BE2", 12, 1);
        // 12 of P1 is typed against L1, which holds only 10; the choice is stored as typed.
        post("/forms/TFrmTranBE.selectLotNo", "tbNo", "BE2", "status", "0", "opera", "1", "LotNo_", "L1", "LotNo_", "L2");
        assertEquals(12, ((Number) lot("P1", "L1", "BE2").get("Num_")).doubleValue());
        // Only taking effect checks the quantity. The refusal leaves the document a draft, the
        // total untouched and the lot line not final.
        String page = post("/forms/TFrmTranBE.selectLotNo", "tbNo", "BE2", "status", "0", "opera", "0").getContentAsString();
        assertTrue(page.contains("商品 P1 扣减批号[L1]数量 12.0 后将变成负数！"), page);
        assertEquals(0, status("TranB2H", "BE2"));
        assertEquals(0, total("P1", "L1", "OutNum_"));
        assertEquals(false, lot("P1", "L1", "BE2").get("Final_"));
    }

    @Test
    void aDocumentWhoseLotsAreNotChosen_isRefused() throws Exception {
        document("TranB1H", "TranB1B", "BC", "BC2", 4, 3);
        // With no lots chosen, the document's quantity and the chosen lot quantity differ, so it
        // may not take effect.
        String page = post("/forms/TFrmTranBC.selectLotNo", "tbNo", "BC2", "status", "0", "opera", "0").getContentAsString();
        assertTrue(page.contains("商品【螺丝,M8】P1单据数量与已选批号数量不一致，不允许生效！"), page);
        // a return names the lot it brings back
        document("TranB2H", "TranB2B", "AI", "AI2", 1, 1);
        // A blank lot for P1 on a return is refused at once when choosing, not later when taking
        // effect.
        page = post("/forms/TFrmTranAI.selectLotNo", "tbNo", "AI2", "status", "0", "opera", "1", "LotNo_", "",
                "LotNo_", "L2").getContentAsString();
        assertTrue(page.contains("商品 P1 的批号不允许为空！"), page);
    }

}
