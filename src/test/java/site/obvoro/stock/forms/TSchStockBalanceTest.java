/*
 * Tests the stock supply-and-demand analysis form and its services. The main list balances each
 * product's stock against open orders, open purchases and sales, and a material analysis nets a
 * product with the stock of its BOM materials. Further actions recount MRP quantities, make
 * purchase orders from ticked rows, push MRP figures to the consignment corp and hide grid
 * columns. Actions redirect back to the list, and their result is read from the list's message
 * area on the next page load.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.FastDate;
import site.obvoro.stock.StockDocumentsTestBase;

/** 库存供需分析. */
class TSchStockBalanceTest extends StockDocumentsTestBase {
    private static final String FORM = "/forms/TSchStockBalance";
    /**
     * brand=* and maxRecord=500 widen the search so every test product appears.
     */
    private static final String SEARCH = FORM + "?submit=1&brand=*&maxRecord=500";

    /**
     * OD1 orders 8 of P1 in W1 with 2 shipped, leaving 6 to ship. DA1 buys 6 with 1 received,
     * leaving 5 to come. Both lines have Final_=1 and status 1, so the counts take them.
     */
    private void ordersAndPurchases() {
        db.update("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_) values (?,'OD','OD1',curdate())", CORP);
        db.update("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,CWCode_,Num_,OutNum_,Final_) values"
                + " (?,'OD1',1,'P1','W1',8,2,1)", CORP);
        db.update("insert into PurH (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Status_) values (?,'DA','DA1',curdate(),'S1',1)",
                CORP);
        db.update("insert into PurB (CorpNo_,TBNo_,It_,PartCode_,Num_,InNum_,Final_) values (?,'DA1',1,'P1',6,1,1)", CORP);
    }

    /** The message the list shows after an action, once. */
    private String message() throws Exception {
        String page = page(FORM);
        // Cuts from the id="message" attribute to the first closing div after it, so the text of
        // any later div on the page stays out.
        return page.substring(page.indexOf("id=\"message\""), page.indexOf("</div>", page.indexOf("id=\"message\"")));
    }

    @Test
    void balancesTheStockAgainstOrdersAndPurchases() throws Exception {
        documents();
        db.update("update PartStock set WarnNum_=20,MaxStock_=50,OrdNum_=6,PurNum_=5 where CorpNo_=? and Code_='P1'", CORP);
        db.update("update PartInfo set SupCode_='S1' where CorpNo_=? and Code_='P1'", CORP);
        String page = page(SEARCH + "&dateFrom=" + new FastDate().toMonthBof() + "&dateTo=" + new FastDate());
        // stock 15, lower 20, upper 50, to ship 6, to come 5, sold 3: balance -6, buy 50-20+6
        assertTrue(row(page, "螺丝 M8").contains("|15|20|50|6|0|5|0|0|3|-6|0|36|供应商甲|P1|14|"), page);
        assertTrue(row(page, "螺母 M6").contains("|-3|0|3||P2|-3|"), page);
        assertEquals(3, export(page).getPhysicalNumberOfRows());
        // A non-numeric "purchase greater than" filter is refused with a message instead of a
        // result.
        assertTrue(page(SEARCH + "&daNum=abc").contains("查询条件【采购大于】不是数字，请输入数字！"));
    }

    @Test
    void listsTheOrdersPurchasesAndSalesBehindAProduct() throws Exception {
        documents();
        ordersAndPurchases();
        // The head object is left open so each call can either close it or first add the sale date
        // range.
        String part = "{\"head\":{\"PartCode_\":\"P1\"";
        assertEquals("OD1", body(service("TAppStockBalance.BalanceOrdDetail", part + "}}")).get(0).get("TBNo_"));
        assertEquals("DA1", body(service("TAppStockBalance.BalancePurDetail", part + "}}")).get(0).get("TBNo_"));
        Map<String, Object> sales = service("TAppStockBalance.BalanceOutDetail", part + ",\"Sale_BeginDate\":\""
                + new FastDate().toMonthBof() + "\",\"Sale_EndDate\":\"" + new FastDate() + "\"}}");
        assertEquals("BC1", body(sales).get(0).get("TBNo_"), sales.toString());
        // An empty part code makes the service answer with a message instead of rows.
        assertEquals("错误的调用方式：料号不允许为空！",
                service("TAppStockBalance.BalanceOrdDetail", "{\"head\":{\"PartCode_\":\"\"}}").get("message"));
    }

    @Test
    void recountsWhatOrdersHoldAndPurchasesBring() throws Exception {
        ordersAndPurchases();
        assertEquals("TSchStockBalance", post(FORM + ".calAvaiStock").getRedirectedUrl());
        // OrdNum_ 6 and PurNum_ 5 are the 8-2 still to ship and the 6-1 still to come from the
        // documents above.
        assertEquals(1, count("select count(*) from PartStock where CorpNo_=? and Code_='P1' and OrdNum_=6 and PurNum_=5"
                + " and AvaiStock_=9", CORP));
        assertEquals(1, count("select count(*) from StockNum where CorpNo_=? and PartCode_='P1' and CWCode_='W1'"
                + " and AvaiStock_=4", CORP));
        // The recount redirects to the list, which then reports the request as sent.
        assertTrue(message().contains("MRP量及可用库存回算 申请已发送成功"));
    }

    @Test
    void analysesMaterialsWithTheProductsTheyMake() throws Exception {
        // BM1 is an effective BOM that makes P1 from the material P2.
        db.update("insert into BOML1 (CorpNo_,TBNo_,PartCode_,Final_) values (?,'BM1','P1',1)", CORP);
        db.update("insert into BOMB (CorpNo_,TBNo_,PartCode_) values (?,'BM1','P2')", CORP);
        db.update("update PartStock set WarnNum_=20,MaxStock_=50 where CorpNo_=? and Code_='P1'", CORP);
        String url = FORM + ".materialAnalysis?submit=search&MaxRecord_=500&partClass=五金";
        String page = page(url);
        // 15 of its own and -3 of its material leave 12, below 20: buy up to 50
        assertTrue(row(page, "螺丝 M8").contains("|螺母 M6|-3|0|0|0|0|12|38|"), page);
        assertEquals(3, export(page).getPhysicalNumberOfRows());
        // The material analysis refuses a search with no class.
        assertTrue(page(FORM + ".materialAnalysis?submit=search&partClass=").contains("请选择类别进行查询！"));
    }

    @Test
    void makesPurchaseOrdersOfTheTickedProducts() throws Exception {
        db.update("insert into supinfo (CorpNo_,Code_,ShortName_) values (?,'S1','供应商甲')", CORP);
        db.update("update PartInfo set SupCode_='S1' where CorpNo_=? and Code_='P1'", CORP);
        post(FORM + ".createDA");
        // A createDA with nothing ticked stays on the list with a "choose products" message.
        assertTrue(message().contains("请选择要生成采购单的商品！"));
        // Each ticked value is part`quantity. "P1`36.0" must become one PurB line of 36, under
        // P1's main supplier S1.
        assertEquals("TSchStockBalance", post(FORM + ".createDA", "chkPartCode", "P1`36.0").getRedirectedUrl());
        assertTrue(message().contains("生成订单成功，订单单号为：<a href=\"TFrmTranDA.modify?tbNo=DA"));
        assertEquals(1, count("select count(*) from PurH h inner join PurB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " where h.CorpNo_=? and h.SupCode_='S1' and b.PartCode_='P1' and b.Num_=36", CORP));
    }

    @Test
    void handsTheMrpQuantitiesToTheCloudWarehouse() throws Exception {
        // status 2 on t_csm_access links the test corp to the consignment corp.
        db.update("insert into t_csm_access (corp_no_,csm_corp_no_,status_) values (?,?,2)", CORP, CSM_CORP);
        // The consignment corp needs its own PartStock row for P1 to receive the copied figures.
        db.update("insert into PartStock (CorpNo_,Code_) values (?,'P1')", CSM_CORP);
        db.update("update PartStock set MakeNum_=7,PlanNum_=2 where CorpNo_=? and Code_='P1'", CORP);
        assertEquals("TSchStockBalance", post(FORM + ".syncCsmMRP").getRedirectedUrl());
        // MakeNum_ 7 and PlanNum_ 2 of the test corp arrive as csm_make_num_ and csm_plan_num_ of
        // the consignment corp.
        assertEquals(1, count("select count(*) from PartStock where CorpNo_=? and Code_='P1' and csm_make_num_=7"
                + " and csm_plan_num_=2", CSM_CORP));
        assertTrue(message().contains("系统正在处理您的请求"));
    }

    @Test
    void hidesTheColumnsTheUserUnticks() throws Exception {
        page(SEARCH);
        // The supplier-name column starts ticked.
        assertTrue(page(FORM + ".setCustomGrid").contains("value=\"SupName_\" checked"));
        // Saving with only Code_ ticked hides every other optional column, so the main-supplier
        // header disappears from the next search.
        post(FORM + ".setCustomGrid", "save", "true", "field", "Code_");
        assertFalse(page(SEARCH).contains("<th>主供应商</th>"));

        page(FORM + ".materialAnalysis?submit=search&MaxRecord_=500&partClass=五金");
        // The material grid has its own settings: keeping only Stock_ shows the material-stock
        // column and hides the suggested purchase.
        post(FORM + ".setMaterialCustomGrid", "save", "true", "field", "Stock_");
        String page = page(FORM + ".materialAnalysis?submit=search&MaxRecord_=500&partClass=五金");
        assertTrue(page.contains("<th>素材库存</th>") && !page.contains("<th>建议采购</th>"), page);
    }

}
