/*
 * Tests the stock-prep table (商品备货表) for site group EU. Setup builds the warehouses, stock, sales
 * history and an in-transit transfer, then runs SvrTaskPartPackingStock for EU once. The pages
 * read that task's stored result, so a test that changes data afterwards must run the task again,
 * as makesAPurchaseOfWhatHomeLacks does. The tests check the main table and its detail, building a
 * transfer and a purchase from the suggested quantities, and the site and monthly purchase counts.
 * Page rows are compared as bar-joined cells through line.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.WebSession;
import site.obvoro.common.stock.StockServices;
import site.obvoro.stock.StockTestBase;

/**
 * 商品备货表 of the site EU: its sales warehouse EU-FBA (P1 40, 14 sold in the last week, 30 in the
 * month), its ways EU-AIR (7 days) and EU-SEA (30 days, a transfer of 50 P1 sent 10 days ago); the
 * home warehouses W1 and W2 hold 15 P1.
 */
class FrmPartPackingStockTest extends StockTestBase {
    /**
     * One handle, shared by setup and by the tests that call the task again.
     */
    private final Handle admin = new Handle();

    @BeforeEach
    void site() {
        admin.setSession(new WebSession(CORP, "T9000101", "管理员", ""));
        // Every part of the corporation gets a box size of 10, which the box columns of the table
        // use.
        db.update("update PartInfo set BoxNum_=10 where CorpNo_=?", CORP);
        db.update("insert into stockcwlist (CorpNo_,CWCode_,Group_,WayDays_) values (?,'EU-FBA','EU',0),"
                + "(?,'EU-AIR','EU',7),(?,'EU-SEA','EU',30)", CORP, CORP, CORP);
        db.update("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values (?,?,'P1','EU-FBA',40)", CORP, YM);
        // 14 sold two days ago falls in both the last week and the month, and 16 sold twenty days
        // ago only in the month: 14/7 = 2 a day and 30/30 = 1 a day.
        db.update("insert into StockNumLog (CorpNo_,TBNo_,TBDate_,PartCode_,CWCode_,OutNum_) values"
                + " (?,'BC8',curdate() - interval 2 day,'P1','EU-FBA',14),(?,'BC9',curdate() - interval 20 day,'P1','EU-FBA',16)",
                CORP, CORP);
        // Transfer AH9 of 50 P1 from W1 to EU-SEA is final and ten days old; with 30 way days it
        // arrives in 20.
        db.update("insert into TranB3H (CorpNo_,TB_,TBNo_,TBDate_,SrcWHCode_,TarWHCode_,Final_) values"
                + " (?,'AH','AH9',curdate() - interval 10 day,'W1','EU-SEA',1)", CORP);
        db.update("insert into TranB3B (CorpNo_,TBNo_,It_,PartCode_,Num_) values (?,'AH9',1,'P1',50)", CORP);
        // The task must succeed here, or every page would read an empty result.
        assertTrue(StockServices.SvrTaskPartPackingStock.execute.callLocal(admin, DataRow.of("Group_", "EU")).isOk());
    }

    @Test
    void worksOutTheTable() throws Exception {
        String page = page("/forms/FrmPartPackingStock");
        // home 15, overseas 40, daily 2 (7 days) and 1 (30 days), 40 at FBA, 50 on the way: 20/25/45 days
        assertTrue(line(page, "P1").startsWith("1|P1|螺丝 M8|15|40|0|10|2|2|1|40|50|20|25|45|"), line(page, "P1"));
        // the sea batch arrives in 20 days, when the 40 are sold; a month of sales is 60, 6 boxes
        assertTrue(line(page, "P1").contains("|50|" + new cn.cerc.db.core.FastDate().inc(cn.cerc.db.core.Datetime.DateType.Day, 20)
                .toFastDate() + "|0|"), line(page, "P1"));
        assertTrue(line(page, "P1").contains("|60|0|"));
        assertTrue(page.contains("<th>在途库存<br>到货预警1</th>"), page);
        assertTrue(export(page).getLastRowNum() >= 2);
        assertTrue(page("/forms/FrmPartPackingStock.showDetail?partCode=P1").contains("调拨日期15"));
        assertEquals("FrmPartPackingStock", post("/forms/FrmPartPackingStock.reset").getRedirectedUrl());
        assertTrue(page("/forms/FrmPartPackingStock").contains("您的统计申请已发送成功"));
        // the page names no columns: every column of its grid is offered
        assertTrue(page("/forms/FrmPartPackingStock.setCustomGrid").contains("value=\"WarnDays3_\""));
    }

    @Test
    void makesATransferOfTheShipmentsDue() throws Exception {
        // The date range is wide enough to include any date the setup uses.
        String page = page("/forms/FrmPartPackingStock.ahDetail?TBDate_From=2020-01-01&TBDate_To=2099-12-31");
        assertTrue(line(page, "P1").contains("|15|0|40|2|2|40|50|20|45|"), line(page, "P1"));
        assertTrue(export(page).getRow(1) != null);
        // checkBoxName is "part`quantity"; without a source warehouse nothing is made and the
        // refusal shows on the next ahDetail page.
        post("/forms/FrmPartPackingStock.create", "tb", "AH", "checkBoxName", "P1`30", "srcWHCode", "", "tarWHCode", "");
        assertEquals("请选择调出仓别！", message(page("/forms/FrmPartPackingStock.ahDetail")));
        // With W1 as source, EU-AIR as target and EU-FBA as end, a transfer of 30 is made and
        // stored unconfirmed (Final_ 0).
        post("/forms/FrmPartPackingStock.create", "tb", "AH", "checkBoxName", "P1`30", "srcWHCode", "W1", "tarWHCode",
                "EU-AIR", "endWHCode", "EU-FBA");
        assertTrue(message(page("/forms/FrmPartPackingStock.ahDetail")).startsWith("单据生成成功"));
        assertEquals(30, count("select b.Num_ from TranB3B b inner join TranB3H h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where h.CorpNo_=? and h.TarWHCode_='EU-AIR' and h.Final_=0", CORP));
    }

    @Test
    void makesAPurchaseOfWhatHomeLacks() throws Exception {
        String range = "?TBDate_From=2020-01-01&TBDate_To=2099-12-31";
        // the site asks 60, home holds 15, 10 are on purchase: buy 35, or call 10 from the factory
        db.update("update PartStock set PurNum_=10 where CorpNo_=? and Code_='P1'", CORP);
        // Run again so the stored table includes the 10 on purchase.
        StockServices.SvrTaskPartPackingStock.execute.callLocal(admin, DataRow.of("Group_", "EU"));
        String page = page("/forms/FrmPartPackingStock.daDetail" + range);
        assertTrue(line(page, "螺丝").contains("|15|10|40|60|0|0|60|35|"), line(page, "螺丝"));
        assertTrue(line(page("/forms/FrmPartPackingStock.transferDetail" + range), "螺丝").endsWith("|10|"));
        // Purchase rows are picked by the product text, not its code; with supplier S1 the
        // purchase holds 35 of P1.
        post("/forms/FrmPartPackingStock.create", "tb", "DA", "checkBoxName", "螺丝`35", "supCode", "");
        assertEquals("请选择供应商！", message(page("/forms/FrmPartPackingStock.daDetail")));
        post("/forms/FrmPartPackingStock.create", "tb", "DA", "checkBoxName", "螺丝`35", "supCode", "S1");
        assertEquals(35, count("select b.Num_ from PurB b inner join PurH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where h.CorpNo_=? and h.SupCode_='S1' and b.PartCode_='P1'", CORP));
    }

    @Test
    void countsTheSitesAndThePurchases() throws Exception {
        String vital = page("/forms/FrmPartPackingStock.productVital?submit=1");
        assertTrue(line(vital, "P1").endsWith("|40|2|45|"), line(vital, "P1"));
        // The month range starts at the month of ten days ago, so it covers the month of transfer
        // AH9.
        String months = "/forms/FrmPartPackingStock.countPartPurNum?submit=1&YMTo=" + YM + "&YMFrom="
                + new cn.cerc.db.core.FastDate().inc(cn.cerc.db.core.Datetime.DateType.Day, -10).getYearMonth();
        assertTrue(line(page(months), "螺丝").contains("|50|0|0|0|15|40|40|"), line(page(months), "螺丝"));
        assertTrue(export(page(months)).getLastRowNum() >= 2);
    }

    /** The row holding the text, blanks before the cells' ends left out. */
    private static String line(String page, String text) {
        // Only a blank just before a bar is removed, so "40 |" compares as "40|" while blanks
        // inside cells stay.
        return row(page, text).replace(" |", "|");
    }

    private static String message(String page) {
        int i = page.indexOf("id=\"message\" class=\"message\">");
        // 29 is the length of the marker id="message" class="message">, so the text starts just
        // after it and ends at the next closing div.
        return page.substring(i + 29, page.indexOf("</div>", i));
    }

}
