/*
 * Exercises the stock in/out query form and the per-product in/out totals form through MockMvc,
 * both as rendered pages and as direct service answers, and reads back the Excel export behind
 * each one. Most tests call documents() from the base class first. They then either set the
 * ShowAllCus user option or leave it off to see the narrower view. Every date span runs from the
 * first day of the current month to today, so rows dated today fall inside it. An export is
 * fetched with the same session and read through Apache POI, and only its first sheet is checked.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.FastDate;
import site.obvoro.stock.StockDocumentsTestBase;

/** 进出库查询 (TSchScmStockInOut) and 进出库汇总 (TSchProductInOutAnalysis). */
class StockInOutTest extends StockDocumentsTestBase {
    /**
     * FROM is the first day of the current month and TO is today, both as FastDate text, so the
     * span covers today whenever the tests run; on the first of a month both are the same day.
     */
    private static final String FROM = new FastDate().toMonthBof().toString();
    private static final String TO = new FastDate().toString();
    /**
     * A JSON fragment holding just the two date fields without braces, so callers can splice it
     * into a head object and append more fields after a comma.
     */
    private static final String SPAN = "\"TBDate_From\":\"" + FROM + "\",\"TBDate_To\":\"" + TO + "\"";

    /**
     * Stores the ShowAllCus option as on for user T9000101; tests that call it expect every
     * customer's lines, while showsOnlyTheirOwnDocumentsToWhoMayNotSeeAll deliberately skips it.
     */
    private void showAllCus() {
        db.update("insert into UserOptions (CorpNo_,UserCode_,Code_,Value_) values (?,'T9000101','ShowAllCus','on')", CORP);
    }

    /**
     * Sends the GET with the shared session and an iPhone User-Agent so the form takes its phone
     * layout, and returns the body as text.
     */
    private String phone(String url) throws Exception {
        return mvc.perform(get(url).session(session).header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0)"))
                .andReturn().getResponse().getContentAsString();
    }

    /**
     * Runs the export request with the shared session and opens the returned bytes as a workbook,
     * keeping only its first sheet; WorkbookFactory picks the format from the bytes.
     */
    private Sheet file(String url) throws Exception {
        byte[] data = mvc.perform(get(url).session(session)).andReturn().getResponse().getContentAsByteArray();
        return WorkbookFactory.create(new ByteArrayInputStream(data)).getSheetAt(0);
    }

    private static double num(Map<String, Object> row, String field) {
        // A missing field counts as 0 and any Number is widened to double, so assertions can
        // compare against literals such as 15.0 whatever numeric type the JSON decoding produced.
        return row.get(field) == null ? 0 : ((Number) row.get(field)).doubleValue();
    }

    @Test
    void listsTheLinesInAndOutOnAPhone() throws Exception {
        documents();
        showAllCus();
        // tbType asks for four document kinds at once, MaxRecord_ caps the list at 500 rows, and
        // Final_=true is passed along as a filter.
        String page = phone("/forms/TSchScmStockInOut?submit=1&Final_=true&MaxRecord_=500&TBDate_From=" + FROM
                + "&TBDate_To=" + TO + "&tbType=AB,BC,AH,AE");
        // The in and out totals are matched as the text between the span with that id and the next
        // tag, so 19 must not be followed by further digits.
        assertTrue(page.contains("id=\"inNumTotal\">19<") && page.contains("id=\"inAmountTotal\">24<"), page);
        assertTrue(page.contains("id=\"outNumTotal\">9<") && page.contains("id=\"outAmountTotal\">16<"), page);
        assertTrue(row(page, "BC1").contains("对象简称：客户甲") && row(page, "BC1").contains("出库数量：3"), page);
        // export(page) follows the export link found in the page; its sheet must hold 7 physical
        // rows.
        assertEquals(7, export(page).getPhysicalNumberOfRows());
    }

    @Test
    void answersTheLinesToThePageScriptAndExportsThem() throws Exception {
        documents();
        showAllCus();
        assertTrue(page("/forms/TSchScmStockInOut").contains("id=\"page\" data-view=\"TSchScmStockInOut\""));
        // Only chkBC is ticked, so the answer is expected to hold the single BC line: customer
        // 客户甲, salesman 张三 and an out amount of 15.
        Map<String, Object> answer = service("TAppStockInOut.Search", "{\"head\":{" + SPAN + ",\"chkBC\":true}}");
        List<Map<String, Object>> lines = body(answer);
        assertEquals(1, lines.size(), answer.toString());
        assertEquals("客户甲", lines.get(0).get("ShortName_"));
        assertEquals("张三", lines.get(0).get("SalesName_"));
        assertEquals(15.0, num(lines.get(0), "OutAmount_"));
        // The exportKey from the service answer ties the export to that search; the sheet has one
        // more row than the one line answered.
        Sheet sheet = file("/forms/TSchScmStockInOut.export?service=TAppStockInOut.Search&exportKey=" + answer.get("exportKey"));
        assertEquals(2, sheet.getPhysicalNumberOfRows());
    }

    @Test
    void showsOnlyTheirOwnDocumentsToWhoMayNotSeeAll() throws Exception {
        documents();
        // Without ShowAllCus and filtered to salesman T9000102, BC1 disappears and the out
        // quantity drops from 9 to 6.
        String page = phone("/forms/TSchScmStockInOut?submit=1&Final_=true&MaxRecord_=500&TBDate_From=" + FROM
                + "&TBDate_To=" + TO + "&tbType=AB,BC,AH,AE&SalesCode_=T9000102");
        assertFalse(page.contains(">BC1<"), page);
        assertTrue(page.contains("id=\"outNumTotal\">6<"), page);
    }

    @Test
    void totalsEachProductByKindOfDocument() throws Exception {
        documents();
        assertTrue(page("/forms/TSchProductInOutAnalysis").contains("data-view=\"TSchProductInOutAnalysis\""));
        // OnlyTran is set, and three rows come back: two products and a closing total row whose
        // PartCode_ is 总计：.
        Map<String, Object> answer = service("TAppStockInOut.getStockInOut", "{\"head\":{" + SPAN + ",\"OnlyTran\":true}}");
        List<Map<String, Object>> rows = body(answer);
        assertEquals(3, rows.size(), answer.toString());
        // The order of P1 among the first two rows is not fixed, so the row is picked by its
        // PartCode_. For P1, stock 7 is in 10 minus out 3.
        Map<String, Object> p1 = rows.get(rows.get(0).get("PartCode_").equals("P1") ? 0 : 1);
        assertEquals(List.of(10.0, 3.0, 7.0), List.of(num(p1, "Num_"), num(p1, "OutNum_"), num(p1, "Stock_")));
        Map<String, Object> total = rows.get(2);
        assertEquals("总计：", total.get("PartCode_"));
        // For the totals, stock 10 is in 14 minus out 3 minus an AE quantity of 1 (AENum_ is -1).
        assertEquals(List.of(14.0, 3.0, -1.0, 10.0), List.of(num(total, "Num_"), num(total, "OutNum_"),
                num(total, "AENum_"), num(total, "Stock_")));
        Sheet sheet = file("/forms/TSchProductInOutAnalysis.export?service=TAppStockInOut.getStockInOut&exportKey="
                + answer.get("exportKey"));
        // The export has 4 rows, one more than the 3 rows answered.
        assertEquals(4, sheet.getPhysicalNumberOfRows());

        // isCWCode splits the rows by warehouse: W2 must carry an AH quantity of 5, and W1 a stock
        // of 2.
        List<Map<String, Object>> byCW = body(service("TAppStockInOut.getStockInOut",
                "{\"head\":{" + SPAN + ",\"OnlyTran\":true,\"isCWCode\":true}}"));
        assertTrue(byCW.stream().anyMatch(r -> "W2".equals(r.get("CWCode_")) && num(r, "AHNum_") == 5), byCW.toString());
        assertTrue(byCW.stream().anyMatch(r -> "W1".equals(r.get("CWCode_")) && num(r, "Stock_") == 2), byCW.toString());

        // An empty CWCode and tb=AB ask for the AB lines of P1 over the span; the AB1 row must
        // name 供应商甲 with a quantity cell of 10.
        String detail = page("/forms/TSchProductInOutAnalysis.detail?partCode=P1&dateFrom=" + FROM + "&dateTo=" + TO
                + "&CWCode=&tb=AB");
        assertTrue(row(detail, "AB1").contains("供应商甲") && row(detail, "AB1").contains("|10|"), detail);
    }

    @Test
    void namesTheSalesmenOfTheCorpOnly() throws Exception {
        documents();
        showAllCus();
        // The user 李四 is created under CSM_CORP, not CORP. The TranA2H salesmen are blanked and
        // the TranB1H ones point at T9000109, so all three lines must show an empty salesman name.
        db.update("insert into UserInfo (CorpNo_,Code_,Name_) values (?,'T9000109','李四')", CSM_CORP);
        db.update("update TranA2H set SalesCode_='' where CorpNo_=?", CORP);
        db.update("update TranB1H set SalesCode_='T9000109' where CorpNo_=?", CORP);
        List<Map<String, Object>> lines = body(service("TAppStockInOut.Search", "{\"head\":{" + SPAN
                + ",\"chkAB\":true,\"chkBC\":true}}"));
        assertEquals(List.of("", "", ""), lines.stream().map(line -> line.get("SalesName_")).toList(), lines.toString());
    }

    @Test
    void linksOtherIssuesToTheirScreen() throws Exception {
        // Sets up a FrmTranBO menu for the corp and a final BO document holding 2 of P1 in W1; the
        // BC detail of P1 must link BO1 to FrmTranBO.modify.
        db.update("insert into CusMenus (CorpNo_,Code_) values (?,'FrmTranBO')", CORP);
        db.update("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,Final_) values (?,'BO','BO1',curdate(),1)", CORP);
        db.update("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Num_,CWCode_,Final_) values (?,'BO1',1,'P1',2,'W1',1)",
                CORP);
        String detail = page("/forms/TSchProductInOutAnalysis.detail?partCode=P1&dateFrom=" + FROM + "&dateTo=" + TO
                + "&CWCode=&tb=BC");
        assertTrue(detail.contains("href=\"FrmTranBO.modify?tbNo=BO1\""), detail);
    }

    @Test
    void listsTheStockAtTheEndOfAMonth() throws Exception {
        // Needs no documents(). The W2 row of 螺丝 M8 shows 5 and 9, and the page totals are a
        // closing stock of 12 worth 24.3.
        String page = page("/forms/TSchProductInOutAnalysis.searchEndStock");
        assertTrue(row(page, "W2").contains("螺丝 M8") && row(page, "W2").contains("|5|9|"), page);
        assertTrue(page.contains("期末库存：<strong>12</strong>") && page.contains("期末金额：<strong>24.3</strong>"), page);
        assertEquals(4, export(page).getPhysicalNumberOfRows());
    }

    @Test
    void refusesASpanOfMoreThanAYearOrBeforeTheOpeningMonth() throws Exception {
        // 2024-01-01 to 2025-06-01 is longer than a year, so the request is refused before any
        // opening month is set.
        Map<String, Object> answer = service("TAppStockInOut.getStockInOut",
                "{\"head\":{\"TBDate_From\":\"2024-01-01\",\"TBDate_To\":\"2025-06-01\"}}");
        assertEquals("时间查询范围不允许超过1年", answer.get("message"));
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'AccInitYearMonth',?)", CORP, YM);
        // from is the day before the first of this month, which must fall before the opening month
        // stored as YM.
        String from = new FastDate().toMonthBof().inc(cn.cerc.db.core.Datetime.DateType.Day, -1).getDate();
        answer = service("TAppStockInOut.getStockInOut", "{\"head\":{\"TBDate_From\":\"" + from + "\",\"TBDate_To\":\"" + TO
                + "\"}}");
        assertTrue(answer.get("message").toString().startsWith("起始日期小于期初年月"), answer.toString());
    }

}
