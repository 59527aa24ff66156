/*
 * Drives the stock count forms through the dispatcher as a user clicks through them: picking a
 * department to create a document, adding products, editing and saving lines, confirming, undoing
 * and voiding, then search and export, Excel imports, copies, lot lines, the check report,
 * sign-off and printing. Many posts carry no document number and act on the document whose modify
 * page was opened last, so newDocument opens that page before returning. Tests then read TranC2B
 * lines and StockNum figures straight from the database, against the StockTestBase fixture: P1 10
 * in W1 and 5 in W2, P2 -3 in W1.
 */
package site.obvoro.stock.ae;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import site.obvoro.stock.StockTestBase;

/** 库存盘点单 (TFrmTranAE) through the dispatcher, page by page as a user reaches it. */
class TFrmTranAETest extends StockTestBase {

    @BeforeEach
    void data() {
        db.update("insert into Dept (CorpNo_,Code_,Name_) values (?,'D01','仓管部')", CORP);
        // W1 is the corp's default warehouse, so documents made through newDocument count W1.
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'DefaultCWCode','W1')", CORP);
    }

    /** A new document of W1 by 增加单据 and the department page, opened for editing. */
    private String newDocument() throws Exception {
        // appendStep1 redirects to the department page, whose list links each department to
        // appendHead.
        assertEquals("SelectDeptInfo", post("/forms/TFrmTranAE.appendStep1").getRedirectedUrl().replaceAll(".*/", ""));
        assertTrue(page("/forms/SelectDeptInfo").contains("TFrmTranAE.appendHead?deptCode=D01"));
        // appendHead redirects to a URL carrying tbNo=AE followed by word characters, the new
        // number.
        Matcher m = Pattern.compile("tbNo=(AE\\w+)")
                .matcher(post("/forms/TFrmTranAE.appendHead", "deptCode", "D01").getRedirectedUrl());
        assertTrue(m.find());
        // Opening modify makes this the document that later posts without a tbNo work on, such as
        // selectProduct, modifyBody and reGetCurStock.
        page("/forms/TFrmTranAE.modify?tbNo=" + m.group(1));
        return m.group(1);
    }

    /** A new document holding P1 and P2, both counted num. */
    private String documentOfTwo(String num) throws Exception {
        String tbNo = newDocument();
        // Both products go in one post with the same counted num; CurStock_ is filled from the W1
        // book figure, so num "2" gives 1 P1 10 2 and 2 P2 -3 2.
        post("/forms/TFrmTranAE.selectProduct", "products", "P1", "products", "P2", "num", num);
        return tbNo;
    }

    /** Its lines as It_ PartCode_ CurStock_ NewStock_. */
    private List<String> lines(String tbNo) {
        // Adding 0e0 turns the decimal columns into floating values, so they print as 10 or -3,
        // the way the expected lists are written.
        return db.queryForList("select concat_ws(' ',It_,PartCode_,CurStock_+0e0,NewStock_+0e0) from TranC2B where CorpNo_=?"
                + " and TBNo_=? order by It_", String.class, CORP, tbNo);
    }

    private double stock(String partCode) {
        return db.queryForObject("select Stock_ from StockNum where CorpNo_=? and PartCode_=? and CWCode_='W1' and YM_=?",
                Double.class, CORP, partCode, YM);
    }

    /** The message of the page at url, or of the page it sends the user to. */
    private String message(String url) throws Exception {
        MockHttpServletResponse response = post(url);
        // A redirect is followed by opening its last path segment under /forms/; a page with no
        // message element gives "".
        String html = response.getRedirectedUrl() == null ? response.getContentAsString()
                : page("/forms/" + response.getRedirectedUrl().replaceAll(".*/", ""));
        Matcher m = Pattern.compile("id=\"message\"[^>]*>([^<]*)<").matcher(html);
        return m.find() ? m.group(1) : "";
    }

    @Test
    void lifeOfADocument() throws Exception {
        String tbNo = documentOfTwo("2");
        assertEquals(List.of("1 P1 10 2", "2 P2 -3 2"), lines(tbNo));

        page("/forms/TFrmTranAE.modifyBody?tbNo=" + tbNo + "&it=1");
        post("/forms/TFrmTranAE.modifyBody", "NewStock_", "8", "OriUP_", "2", "Remark_", "复点", "opera", "save");
        String saved = post("/forms/TFrmTranAE.saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\"},\"body\":"
                + "[{\"It_\":\"2\",\"CurStock_\":\"-3\",\"NewStock_\":\"4\",\"Num_\":\"7\",\"OriUP_\":\"1\"}]}")
                .getContentAsString();
        assertTrue(saved.contains("保存成功！"), saved);
        assertEquals(List.of("1 P1 10 8", "2 P2 -3 4"), lines(tbNo));

        // Confirming books the counted figures into W1; undoing with 0 restores 10 and -3, after
        // which voiding is accepted.
        assertEquals("单据已生效！", message("/forms/TFrmTranAE.modify?tbNo=" + tbNo + "&updateStatus=1"));
        assertEquals(8, stock("P1"));
        assertEquals(4, stock("P2"));
        assertEquals("不可以重复确认单据！", message("/forms/TFrmTranAE.modify?tbNo=" + tbNo + "&updateStatus=1"));
        page("/forms/TFrmTranAE.modify?tbNo=" + tbNo + "&updateStatus=0");
        assertEquals(10, stock("P1"));
        assertEquals(-3, stock("P2"));
        assertEquals("单据已作废！", message("/forms/TFrmTranAE.modify?tbNo=" + tbNo + "&updateStatus=-1"));
    }

    @Test
    void deletingLinesAndConfirmingNone() throws Exception {
        String tbNo = documentOfTwo("1");
        // After these two posts the document has no line left, so confirming meets the empty-body
        // refusal.
        post("/forms/TFrmTranAE.contentDeleteBody", "it", "1");
        assertTrue(post("/forms/TFrmTranAE.deleteBody", "it", "1").getContentAsString().contains("删除成功！"));
        assertEquals(List.of(), lines(tbNo));
        assertEquals("单身记录为空，不允许确认单据！", message("/forms/TFrmTranAE.modify?tbNo=" + tbNo + "&updateStatus=1"));
    }

    @Test
    void searchAndExport() throws Exception {
        String tbNo = documentOfTwo("1");
        // Searches by the number pattern AE* with Status_ -2; the listed row shows the
        // department's name.
        String list = post("/forms/TFrmTranAE", "submit", "1", "TBNo_", "AE*", "Status_", "-2").getContentAsString();
        assertTrue(row(list, tbNo).contains("仓管部"));
        Sheet sheet = export(list);
        assertEquals(tbNo, sheet.getRow(1).getCell(column(sheet, "TBNo_")).getStringCellValue());
        // batchExport is reached by the same link with the action swapped; both sheets hold the
        // header in row 0 and the document in row 1.
        sheet = export(list.replace("TFrmTranAE.export?", "TFrmTranAE.batchExport?"));
        assertEquals(tbNo, sheet.getRow(1).getCell(column(sheet, "TBNo_")).getStringCellValue());
    }

    /**
     * Index of the header cell naming the field in row 0, or fails with the field's name.
     */
    private static int column(Sheet sheet, String field) {
        for (int i = 0; i < sheet.getRow(0).getLastCellNum(); i++)
            if (field.equals(sheet.getRow(0).getCell(i).getStringCellValue()))
                return i;
        throw new AssertionError(field);
    }

    @Test
    void batchAppendOfAWarehouse() throws Exception {
        post("/forms/TFrmTranAE.batchAppendStep1");
        assertTrue(page("/forms/SelectDeptInfo").contains("TFrmTranAE.batchAppendStep2?deptCode=D01"));
        // Step 2 takes the department; the warehouse page then links batchAppend for W2, and
        // confirming with AEMode CWCodeStock makes a count of that warehouse and returns to the
        // list.
        post("/forms/TFrmTranAE.batchAppendStep2", "deptCode", "D01");
        assertTrue(page("/forms/TFrmTranAE.selectStockCW").contains("TFrmTranAE.batchAppend?CWCode=W2"));
        page("/forms/TFrmTranAE.batchAppend?CWCode=W2");
        assertTrue(post("/forms/TFrmTranAE.batchAppend", "AEMode", "CWCodeStock", "submit", "confirm")
                .getRedirectedUrl().endsWith("TFrmTranAE"));
        String tbNo = db.queryForObject("select TBNo_ from TranC2H where CorpNo_=? and WHCode_='W2' and DeptCode_='D01'",
                String.class, CORP);
        // The count holds P1, the only product stocked in W2, with book and counted both 5.
        assertEquals(List.of("1 P1 5 5"), lines(tbNo));
    }

    @Test
    void stockAndPricesReadAgain() throws Exception {
        String tbNo = documentOfTwo("1");
        // Book stock and purchase price change after the lines were made; reGetCurStock rereads
        // the book figure (P1 10 to 7) and reGetOriUP takes the price from PartInfo.InUP_ (to 3),
        // leaving the counted figures as they were.
        db.update("update StockNum set Stock_=7 where CorpNo_=? and PartCode_='P1' and CWCode_='W1'", CORP);
        db.update("update PartInfo set InUP_=3 where CorpNo_=? and Code_='P1'", CORP);
        assertEquals("账面库存重取成功！", message("/forms/TFrmTranAE.reGetCurStock"));
        post("/forms/TFrmTranAE.reGetOriUP");
        assertEquals(List.of("1 P1 7 1", "2 P2 -3 1"), lines(tbNo));
        assertEquals(3, db.queryForObject("select OriUP_ from TranC2B where CorpNo_=? and TBNo_=? and It_=1",
                Double.class, CORP, tbNo));
    }

    @Test
    void copiesALineAndAHistoryDocument() throws Exception {
        String old = documentOfTwo("3");
        post("/forms/TFrmTranAE.copyBody", "tbNo", old, "it", "1");
        assertEquals(List.of("1 P1 10 3", "2 P1 0 1", "3 P2 -3 3"), lines(old));

        String tbNo = newDocument();
        // The history search links old to its detail page, which adds it through shop_addTBNo(;
        // copyHistory into the newly opened document answers 已存在列表中 and leaves two lines from
        // old's three.
        String history = post("/forms/TFrmTranAE.searchHistory", "submit", "1", "TBNo_", "AE*").getContentAsString();
        assertTrue(history.contains("TFrmTranAE.searchHistoryDetail?tbNo=" + old));
        assertTrue(page("/forms/TFrmTranAE.searchHistoryDetail?tbNo=" + old).contains("shop_addTBNo("));
        assertTrue(post("/forms/TFrmTranAE.copyHistory", "tbNo", old).getContentAsString().contains("已存在列表中"));
        assertEquals(2, lines(tbNo).size());
    }

    @Test
    void linesFromExcelFiles() throws Exception {
        String tbNo = newDocument();
        // importFromExcel takes the document from its tbNo field and reads product, counted figure
        // and remark; CurStock_ comes from the W1 book.
        upload("/forms/TFrmTranAE.importFromExcel", excel(new String[] { "商品编号", "实际库存", "备注" },
                new String[] { "P1", "7", "甲" }, new String[] { "P2", "1", "" }), "tbNo", tbNo);
        assertEquals(List.of("1 P1 10 7", "2 P2 -3 1"), lines(tbNo));
        // importExcel, for the opened document, and batchImportExcel, naming the document in its
        // first column, change the counted figure of lines already there (P1 to 6, P2 to 2)
        // without adding lines.
        upload("/forms/TFrmTranAE.importExcel", excel(new String[] { "商品编号", "批号", "账面库存", "实际库存", "备注" },
                new String[] { "P1", "", "10", "6", "" }));
        upload("/forms/TFrmTranAE.batchImportExcel", excel(new String[] { "盘点单号", "商品编号", "实际库存", "备注" },
                new String[] { tbNo, "P2", "2", "" }));
        assertEquals(List.of("1 P1 10 6", "2 P2 -3 2"), lines(tbNo));
        // importFromExcel refuses a product already in the document.
        MockHttpServletResponse refused = upload("/forms/TFrmTranAE.importFromExcel",
                excel(new String[] { "商品编号", "实际库存", "备注" }, new String[] { "P1", "7", "" }), "tbNo", tbNo);
        assertTrue(refused.getContentAsString().contains("已存在商品，不允许导入！"));
    }

    @Test
    void linesOfLots() throws Exception {
        // P1 becomes lot-tracked with 6 of lot L1 received into W1; the lot page offers it under
        // the key product`lot`warehouse.
        db.update("update PartInfo set UseLotNumber_=1 where CorpNo_=? and Code_='P1'", CORP);
        db.update("insert into t_lotno_detail (CorpNo_,TBNo_,PartCode_,LotNo_,CWCode_,Type_,Num_,Final_) values"
                + " (?,'AB1','P1','L1','W1',0,6,1)", CORP);
        String tbNo = newDocument();
        assertTrue(page("/forms/TFrmTranAE.importLotNo?tbNo=" + tbNo).contains("value=\"P1`L1`W1\""));
        // importLotNo_AE carries the document in opera; the lot taken from stock gives a line with
        // book 6 and counted 0, while the file's L2 3 gives a line with book 0 and counted 3.
        post("/forms/TFrmTranAE.importLotNo_AE", "opera", tbNo, "tbNos", "P1`L1`W1");
        upload("/forms/TFrmTranAE.importLotNoExcel", excel(new String[] { "商品编号", "批号", "实际库存" },
                new String[] { "P1", "L2", "3" }), "tbNo", tbNo);
        assertEquals(List.of("1 P1 6 0", "2 P1 0 3"), lines(tbNo));
    }

    @Test
    void countFromTheCheckReport() throws Exception {
        String day = db.queryForObject("select curdate() - interval 1 day", String.class);
        // P2 came in after the report date: it gets its line too, with what came in
        db.update("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Final_) values (?,'AB','AB1',curdate(),'S1',1)", CORP);
        db.update("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Num_,CWCode_,Final_) values (?,'AB1',1,'P2',4,'W1',1)", CORP);
        // appendReport makes report rows for W1's products as of yesterday, PartCode_ being empty;
        // in_num_ records what came in since, 0 for P1 and 4 for P2, and the list still shows P2
        // as 待生成.
        post("/forms/TFrmTranAE.appendReport", "TBDate_", day, "CWCode_", "W1", "PartCode_", "");
        assertEquals(List.of("P1 0", "P2 4"), db.queryForList("select concat_ws(' ',part_code_,in_num_+0e0) from"
                + " t_stock_check_report where corp_no_=? order by part_code_", String.class, CORP));
        String report = db.queryForObject("select report_no_ from t_stock_check_report where corp_no_=? limit 1",
                String.class, CORP);
        String list = post("/forms/TFrmTranAE.stockCheckReport", "submit", "1", "TBDate_From", day, "TBDate_To", day)
                .getContentAsString();
        assertTrue(row(list, "P2").contains("待生成"));
        assertTrue(page("/forms/TFrmTranAE.searchStockChangeDetail?report_no_=" + report
                + "&part_code_=P1&cw_code_=W1&type_=1").contains("数量合计"));
        // Report rows are keyed by report, date, product and warehouse, as JSON fields for
        // updateReaStock and joined by backticks in items; P1 gets real stock 9 from the JSON, P2
        // gets -2 from the report file.
        assertTrue(post("/forms/TFrmTranAE.updateReaStock", "data", "{\"head\":{},\"body\":[{\"report_no_\":\"" + report
                + "\",\"tb_date_\":\"" + day + "\",\"part_code_\":\"P1\",\"cw_code_\":\"W1\",\"rea_stock_\":\"9\"}]}")
                .getContentAsString().contains("保存成功"));
        upload("/forms/TFrmTranAE.importStockCheckReport", excel(new String[] { "盘点报告单号", "记账日期", "商品编号", "仓别",
                "当前实际库存" }, new String[] { report, day, "P2", "W1", "-2" }));
        // P2's row is set to status -1, and createAE makes a count of P1 for D01, moving that row
        // to status 1 and storing the count's number in tbno_.
        post("/forms/TFrmTranAE.updateReportStatus", "opera", "-1", "items", report + "`" + day + "`P2`W1");
        post("/forms/TFrmTranAE.createAE", "DeptCode", "D01", "items", report + "`" + day + "`P1`W1");
        assertEquals(List.of("-2 -1", "9 1"), db.queryForList("select concat_ws(' ',rea_stock_+0e0,status_) from"
                + " t_stock_check_report where corp_no_=? order by part_code_ desc", String.class, CORP));
        String tbNo = db.queryForObject("select tbno_ from t_stock_check_report where corp_no_=? and part_code_='P1'",
                String.class, CORP);
        // The count's only line holds P1's book 10 and the real 9.
        assertEquals(List.of("1 P1 10 9"), lines(tbNo));
        list = post("/forms/TFrmTranAE.stockCheckReport", "submit", "1").getContentAsString();
        assertEquals("report_no_", export(list).getRow(0).getCell(0).getStringCellValue());
    }

    @Test
    void signOffThroughThePage() throws Exception {
        // With sign-off on, confirming sends the count for signing instead of booking it; refusing
        // needs a remark, while agreeing with one books the count, P2 from -3 to 1, and the remark
        // shows in the flow record.
        db.update("insert into TBOptions (CorpNo_,TB_,WorkFlowEnabled_,FlowUser_) values (?,'AE',1,'T9000101')", CORP);
        String tbNo = documentOfTwo("1");
        assertEquals("单据已送签核！", message("/forms/TFrmTranAE.modify?tbNo=" + tbNo + "&updateStatus=1"));
        assertTrue(page("/forms/TFrmTranAE.modify?tbNo=" + tbNo).contains("workflowSubmit("));
        assertEquals("请输入拒签备注！", message("/forms/TFrmTranAE.check?isAgree=0&flowIt=1&flowTBNo=" + tbNo));
        post("/forms/TFrmTranAE.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "好");
        assertEquals(1, stock("P2"));
        assertTrue(page("/forms/TFrmTranAE.showFlowRecord?TBNo=" + tbNo).contains("好"));
    }

    @Test
    void gridsPrintAndPdf() throws Exception {
        String tbNo = documentOfTwo("1");
        assertTrue(page("/forms/TFrmTranAE.setExecuteCustomGrid").contains("勾选要显示的栏位"));
        assertTrue(page("/forms/TFrmTranAE.setExecuteCustomGridModify").contains("勾选要显示的栏位"));
        // sendPrint with TRptTranAE redirects to FrmSendPrint, which names the document; exportPdf
        // answers with a PDF.
        assertTrue(post("/forms/TFrmTranAE.sendPrint", "tbNo", tbNo, "status", "1", "printClassName", "TRptTranAE")
                .getRedirectedUrl().endsWith("FrmSendPrint"));
        assertTrue(page("/forms/FrmSendPrint").contains(tbNo));
        MockHttpServletResponse pdf = post("/forms/TFrmTranAE.exportPdf", "tbNo", tbNo);
        assertEquals("application/pdf", pdf.getContentType());
    }

}
