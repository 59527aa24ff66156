/*
 * Drives the product stock form and its sub-pages: stock search per warehouse, product detail and
 * stock log, order lines holding stock, lots, shelf life, per-customer totals, lot grading,
 * sending to print, column choice and the exports. Lot tests first call lot(), which builds one
 * lot L001 of P1. The lot has 12 in through AB1 and 2 out through BC1, a 30-day warranty, and a
 * box record of 12. Product and warehouse data come from StockTestBase.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import site.obvoro.stock.StockTestBase;

/** 商品库存管理 and 商品批号查询. */
class TFrmPartStockTest extends StockTestBase {
    private static final String FORM = "/forms/TFrmPartStock";

    /**
     * Seeds lot L001 of P1: a total row of 12 in and 2 out, the two moving lines AB1 (type 0) and
     * BC1 (type 1, sourced from AB1), and one t_proday_detail row of 12.
     */
    private void lot() {
        db.update("update PartInfo set WarrantyDay_=30 where CorpNo_=? and Code_='P1'", CORP);
        db.update("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_,OutNum_,FirstInDate_,FirstInNo_,"
                + "ProductionDate_) values (?,'P1','L001',12,2,curdate(),'AB1',curdate())", CORP);
        db.update("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,TBDate_,Type_,Num_,UsedNum_,CWCode_,Final_,"
                + "SrcNo_) values (?,'P1','L001','AB1',curdate(),0,12,2,'W1',1,''),"
                + "(?,'P1','L001','BC1',curdate(),1,2,0,'W1',1,'AB1')", CORP, CORP);
        db.update("insert into t_proday_detail (CorpNo_,PartCode_,LotNo_,Num_) values (?,'P1','L001',12)", CORP);
    }

    @Test
    void searchesStockByProductAndWarehouse() throws Exception {
        // Brand_=* takes every brand. The stock total of 12 is 15 for 螺丝 M8 plus -3 for 螺母 M6.
        String all = page(FORM + "?submit=1&MaxRecord_=500&Brand_=*");
        assertTrue(row(all, "螺丝 M8").contains("|15|"), all);
        assertTrue(row(all, "螺母 M6").contains("|-3|"), all);
        assertTrue(all.contains("库存合计：<strong>12</strong>"), all);
        // Filtering on W2 shows only P1's W2 share of 5, and P2 drops out.
        String w2 = page(FORM + "?submit=1&MaxRecord_=500&Brand_=*&CWCode_=W2");
        assertTrue(row(w2, "螺丝 M8").contains("|5|") && !w2.contains("螺母 M6"), w2);
    }

    @Test
    void showsTheDetailAndStockLogOfAProduct() throws Exception {
        // The detail page shows the brand 牌A and the discount option; an empty partCode gives the
        // not-found message.
        String detail = page(FORM + ".showDetail?partCode=P1&classify=0");
        assertTrue(detail.contains("value=\"牌A\"") && detail.contains(">允许打折</option>"), detail);
        assertTrue(page(FORM + ".showDetail?partCode=&classify=0").contains("您要的商品编号未找到"));

        // One log line for AB1 in W1: stock 8, in 2, new stock 10, with status 1 shown as 确认.
        db.update("insert into StockNumLog (CorpNo_,TBNo_,TBDate_,PartCode_,CWCode_,Status_,CurStock_,InNum_,NewStock_,"
                + "AppUser_,AppDate_) values (?,'AB1',curdate(),'P1','W1',1,8,2,10,'T9000101',now())", CORP);
        String log = page(FORM + ".stockNumLog?partCode=P1");
        assertTrue(row(log, "AB1").contains("|W1|确认|8|2|0|10|"), log);
        assertTrue(log.contains("入库数量：<strong>2</strong>"), log);
    }

    @Test
    void listsTheOrderLinesHoldingStock() throws Exception {
        // Order OD1 holds 4 of P1 in W1 with 1 already out, so its row shows 3 left.
        db.update("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_) values (?,'OD','OD1',curdate())", CORP);
        db.update("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,OutNum_,Final_) values"
                + " (?,'OD1',1,'P1','W1',4,1,1)", CORP);
        String page = page(FORM + ".getAvaiStock?partCode=P1");
        assertTrue(row(page, "OD1").contains("|1|") && row(page, "OD1").contains("|W1|3|12|"), page);
        // An empty partCode is refused with a message instead of a list.
        assertTrue(page(FORM + ".getAvaiStock?partCode=").contains("商品编号不允许为空！"));
    }

    @Test
    void showsTheLotsOfAProduct() throws Exception {
        lot();
        String total = page("/forms/FrmPartLotNo?submit=1&MaxRecord_=500");
        // The L001 total shows 12 in, 2 out and 10 left; filtering on lot L999 hides it.
        assertTrue(row(total, "L001").contains("|12|2|10|"), total);
        assertFalse(page("/forms/FrmPartLotNo?submit=1&MaxRecord_=500&LotNo_=L999").contains("L001"));
        String detail = page(FORM + ".lotNoDetail?partCode=P1&lotNo=L001");
        assertTrue(row(detail, "AB1").contains("入库") && row(detail, "BC1").contains("出库"), detail);
        // The move list over a wide date span is expected to hold 3 rows.
        String moves = page(FORM + ".lotNodetailed?submit=search&startDate_=2000-01-01&endDate_=2099-12-31");
        assertEquals(3, rows(moves).size(), moves);
        // WarrantyDay=30 lists L001 with 12, 2 and 10, while WarrantyDay=0 leaves it out.
        String validity = page(FORM + ".commodityValidity?submit=search&FirstInDate_From=2000-01-01"
                + "&FirstInDate_To=2099-12-31&MaxRecord_=500&WarrantyDay=30");
        assertTrue(row(validity, "L001").contains("|12|2|10|"), validity);
        assertFalse(page(FORM + ".commodityValidity?submit=search&FirstInDate_From=2000-01-01"
                + "&FirstInDate_To=2099-12-31&MaxRecord_=500&WarrantyDay=0").contains("L001"));
    }

    @Test
    void totalsTheStockOfEachCustomer() throws Exception {
        lot();
        db.update("insert into cusinfo (CorpNo_,Code_,ShortName_) values (?,'C1','客户甲')", CORP);
        // Order OD1 for customer C1 carries L001 as its ManageNo_, and the customer's total is
        // expected to be 10, the lot's balance.
        db.update("insert into OrdH (CorpNo_,TB_,TBNo_,CusCode_,ManageNo_,Status_) values (?,'OD','OD1','C1','L001',1)",
                CORP);
        String page = page(FORM + ".cusStockTotal?submit=search&MaxRecord_=500");
        assertTrue(row(page, "客户甲").contains("|10|"), page);
    }

    @Test
    void gradesTheTickedLots() throws Exception {
        lot();
        // Each ticked box is lot, part and box joined by backticks. opera 3 with a cause grades
        // that box, redirects to FrmPartLotNo and updates exactly one t_proday_detail row.
        assertEquals("FrmPartLotNo",
                post(FORM + ".updateReject", "checkBoxName", "L001`P1`1", "opera", "3", "cause", "划伤").getRedirectedUrl());
        assertTrue(page("/forms/FrmPartLotNo").contains("修改成功"));
        assertEquals(1, count("select count(*) from t_proday_detail where CorpNo_=? and Reject_=3 and Cause_='划伤'", CORP));
        // Posting with nothing ticked leaves the grades alone and shows the tick-first message on
        // the lot page.
        post(FORM + ".updateReject", "opera", "3");
        assertTrue(page("/forms/FrmPartLotNo").contains("请先勾选需要修改等级的明细"));
    }

    @Test
    void sendsTheTickedBoxesToPrint() throws Exception {
        lot();
        // A known lot goes on to FrmSendPrint. Lot L009 has no box data, so the post redirects
        // back to FrmPartLotNo with a message naming it.
        assertEquals("FrmSendPrint", post(FORM + ".sendPrint", "checkBoxName", "L001`P1`1", "opera", "2",
                "printClassName", "TRptTranOPDetail").getRedirectedUrl());
        assertEquals("FrmPartLotNo", post(FORM + ".sendPrint", "checkBoxName", "L009`P1`1").getRedirectedUrl());
        assertTrue(page("/forms/FrmPartLotNo").contains("未找到批号 L009 的分箱维护信息"));
    }

    @Test
    void hidesTheColumnsTheUserUnticks() throws Exception {
        // The list is rendered once before the column chooser is opened. The chooser then starts
        // with Brand_ and VirtualStock_ ticked.
        page(FORM);
        String custom = page(FORM + ".setCustomGrid");
        assertTrue(custom.contains("value=\"Brand_\" checked") && custom.contains("value=\"VirtualStock_\" checked"), custom);
        // Saving only Code_ keeps the 商品编号 column and hides 品牌 on the next render.
        post(FORM + ".setCustomGrid", "save", "true", "field", "Code_");
        String list = page(FORM);
        assertTrue(list.contains("<th>商品编号</th>") && !list.contains("<th>品牌</th>"), list);
    }

    @Test
    void exportsEachListToExcel() throws Exception {
        lot();
        Sheet stock = export(page(FORM + "?submit=1&MaxRecord_=500&Brand_=*"));
        assertEquals(3, stock.getPhysicalNumberOfRows());
        // The export's first header cell is the field name Code_, not the column caption.
        assertEquals("Code_", stock.getRow(0).getCell(0).getStringCellValue());
        assertEquals(2, export(page("/forms/FrmPartLotNo?submit=1&MaxRecord_=500")).getPhysicalNumberOfRows());
        assertEquals(2, export(page(FORM + ".commodityValidity?submit=search&FirstInDate_From=2000-01-01"
                + "&FirstInDate_To=2099-12-31&MaxRecord_=500")).getPhysicalNumberOfRows());
        assertEquals(3, export(page(FORM + ".lotNodetailed?submit=search&startDate_=2000-01-01&endDate_=2099-12-31"))
                .getPhysicalNumberOfRows());
        // The shop inventory export is reached by rewriting the export link in the page to
        // exportShopeInventory; it has the same 3 rows.
        assertEquals(3, export(page(FORM + "?submit=1&MaxRecord_=500&Brand_=*").replace("TFrmPartStock.export?",
                "TFrmPartStock.exportShopeInventory?")).getPhysicalNumberOfRows());
    }

}
