/*
 * Checks five stock reports against the products and stock from StockTestBase: safety-stock
 * alarms, negative stock, shipped weight per customer, stock count lists and days without
 * movement. Each test adjusts rows with SQL, renders the form and finds a row by text it contains.
 * Where a report has an export, the test also checks the sheet's row count.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.stock.StockTestBase;

/** 安全库存报警, 异常库存检查, 进出库商品重量查询, 盘点清单查询, 呆滞天数分析. */
class StockReportsTest extends StockTestBase {

    @Test
    void listsTheProductsBelowTheirSafetyStock() throws Exception {
        // P2 gets a warning level of 2 and a maximum of 10. Its row must show both limits and 13,
        // and P1 must stay off the alarm list.
        db.update("update PartStock set WarnNum_=2,MaxStock_=10 where CorpNo_=? and Code_='P2'", CORP);
        String page = page("/forms/TSchSafeStock?submit=1&MaxRecord_=500");
        assertTrue(row(page, "螺母 M6").contains("|2|10|") && row(page, "螺母 M6").contains("|13|"), page);
        assertFalse(page.contains("螺丝 M8"), page);
        assertEquals(2, export(page).getPhysicalNumberOfRows());
        // A daNum that is not a number is refused, and the message names the 采购大于 condition.
        assertTrue(page("/forms/TSchSafeStock?submit=1&MaxRecord_=500&daNum=abc").contains("查询条件【采购大于】不是数字"));
    }

    @Test
    void listsTheNegativeStock() throws Exception {
        String page = page("/forms/TFrmStockError");
        // Only 螺母 M6 is listed, at a stock of -3; 螺丝 M8 must not appear.
        assertTrue(row(page, "螺母 M6").contains("|-3|") && !page.contains("螺丝 M8"), page);
    }

    @Test
    void totalsTheWeightSentToEachCustomer() throws Exception {
        db.update("insert into cusinfo (CorpNo_,Code_,ShortName_) values (?,'C1','客户甲')", CORP);
        // BC1 sends 2 of P1 and 3 of P2 to customer C1 today. The customer's row must show 1.6 and
        // 1.
        db.update("insert into TranB1H (CorpNo_,TBNo_,TBDate_,Status_,CusCode_) values (?,'BC1',curdate(),1,'C1')", CORP);
        db.update("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Num_,CWCode_) values (?,'BC1',1,'P1',2,'W1'),"
                + "(?,'BC1',2,'P2',3,'W1')", CORP, CORP);
        String url = "/forms/TFrmSearchWeight?submit=search&maxRecord=500&partClass=";
        String page = page(url);
        assertTrue(row(page, "客户甲").contains("|1.6|1|"), page);
        assertEquals(3, export(page).getPhysicalNumberOfRows());
        // A date span in 2000 excludes today's document and yields the no-data message.
        assertTrue(page(url + "&TBDate_From=2000-01-01&TBDate_To=2000-01-31").contains("没有找到符合条件的数据，请重新查询！"));
    }

    @Test
    void listsTheStockCounts() throws Exception {
        // Count AE1 by T9000101 adds 2 of P1 and takes 1 of P2, giving a loss quantity of 1 and a
        // gain amount of 4.
        db.update("insert into TranHAE (CorpNo_,Type_,TBNo_,It_,PartCode_,CWCode_,Num_,AppUser_,AppDate_) values"
                + " (?,1,'AE1',1,'P1','W1',2,'T9000101',now()),(?,1,'AE1',2,'P2','W1',-1,'T9000101',now())", CORP, CORP);
        String page = page("/forms/TSchStorkNew");
        assertTrue(row(page, "螺丝 M8").contains("|1.8|2|0|管理员|"), page);
        assertTrue(page.contains("盘亏数量合计：<strong>1</strong>") && page.contains("盘盈金额合计：<strong>4</strong>"), page);
        assertEquals(3, export(page).getPhysicalNumberOfRows());
        // An AppDate span in 2000 leaves out the count made today.
        assertFalse(page("/forms/TSchStorkNew?submit=1&AppDate_From=2000-01-01&AppDate_To=2000-01-31").contains("螺丝"));
    }

    @Test
    void listsTheDaysStockHasNotMoved() throws Exception {
        // Without submit nothing is listed; with DayFrom=100, 螺丝 M8 shows 15 and 螺母 is left out.
        assertFalse(page("/forms/TSchStockUpdate").contains("螺丝 M8"));
        String page = page("/forms/TSchStockUpdate?submit=1&brand=*&maxRecord=500&DayFrom=100");
        assertTrue(row(page, "螺丝 M8").contains("|15|") && !page.contains("螺母"), page);
        assertEquals(2, export(page).getPhysicalNumberOfRows());
    }

}
