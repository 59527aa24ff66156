/*
 * Tests the stock-loss form (库存报损单) through its screen, and twice through its services called
 * directly with a handle. Setup gives every test department D01, default warehouse W1 and the
 * ShowAllCus option for T9000101. Most tests create a loss with newLoss, which cuts the number
 * from the redirect and can add lines through selectProduct. Later requests that name no document
 * act on the one last opened. The tests follow line edits, confirm/undo/void with stock and loss
 * counters, refusals, import from a sales return and from Excel, rereading book stock, lot numbers
 * and security codes.
 */
package site.obvoro.stock.br;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.WebSession;
import site.obvoro.common.stock.StockServices;
import site.obvoro.stock.StockTestBase;

/** 库存报损单 through its screen: losses of department D01 in W1. */
class TFrmTranBRTest extends StockTestBase {
    private static final String FORM = "/forms/TFrmTranBR";

    @BeforeEach
    void data() {
        db.update("insert into Dept (CorpNo_,Code_,Name_) values (?,'D01','生产部')", CORP);
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'DefaultCWCode','W1')", CORP);
        db.update("insert into UserOptions (CorpNo_,UserCode_,Code_,Value_) values (?,'T9000101','ShowAllCus','on')", CORP);
    }

    /** A new loss document (from the department page) opened, with P1 and P2 2 each when lines is true. */
    private String newLoss(boolean lines) throws Exception {
        // appendStep1 first sends the user to department selection; appendHead with the department
        // then creates the document and redirects to its modify page, whose query holds the new BR
        // number.
        assertEquals("SelectDeptInfo", post(FORM + ".appendStep1").getRedirectedUrl());
        String url = post(FORM + ".appendHead", "deptCode", "D01").getRedirectedUrl();
        assertTrue(url.startsWith("TFrmTranBR.modify?tbNo=BR"), url);
        // Opening the modify page makes the new loss the current document for the later requests
        // that pass no number.
        page("/forms/" + url);
        if (lines) {
            // Repeating the products parameter adds both products in one request, each with num 2,
            // and the form redirects back to modify.
            assertEquals("TFrmTranBR.modify", post(FORM + ".selectProduct", "products", "P1", "products", "P2", "num", "2")
                    .getRedirectedUrl());
            page(FORM + ".modify");
        }
        // Keeps everything after the first '=': "TFrmTranBR.modify?tbNo=BR0001" gives "BR0001".
        // This works only while tbNo is the sole query parameter.
        return url.substring(url.indexOf('=') + 1);
    }

    /**
     * The (?s) flag lets .* run across lines, so only the text inside the message div is kept. A
     * page without that div is returned whole and fails the comparison.
     */
    private String status(String tbNo, int status) throws Exception {
        return page(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=" + status)
                .replaceAll("(?s).*<div id=\"message\" class=\"message\">([^<]*)<.*", "$1");
    }

    private double stock(String partCode) {
        return db.queryForObject("select Stock_ from StockNum where CorpNo_=? and PartCode_=? and CWCode_='W1'",
                Double.class, CORP, partCode);
    }

    /**
     * Expects one TranC2B line per part in the document, since the query reads a single value.
     */
    private double num(String tbNo, String partCode) {
        return db.queryForObject("select Num_ from TranC2B where CorpNo_=? and TBNo_=? and PartCode_=?", Double.class,
                CORP, tbNo, partCode);
    }

    @Test
    void searchesAndExports() throws Exception {
        String tbNo = newLoss(true);
        // Searches numbers matching BR* with a record limit of 500; the new document's row must
        // show the department name.
        String list = page(FORM + "?submit=1&TBNo_=BR*&Status_=-2&MaxRecord_=500");
        assertTrue(row(list, tbNo).contains("生产部"), list);
        Sheet lines = export(list);
        // The exported sheet's header names columns by field code, so the second cell of the first
        // row is TBNo_.
        assertEquals("TBNo_", lines.getRow(0).getCell(1).getStringCellValue());
        assertEquals(3, lines.getPhysicalNumberOfRows());
        assertEquals(3, export(page(FORM + ".modify")).getPhysicalNumberOfRows());
        // The PDF is fetched with a GET on the same mock session, so it exports the document as
        // the logged-in user sees it.
        MockHttpServletResponse pdf = mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders
                .get(FORM + ".exportPdf?tbNo=" + tbNo).session(session)).andReturn().getResponse();
        assertEquals("application/pdf", pdf.getContentType());
        assertEquals("FrmSendPrint", post(FORM + ".sendPrint", "tbNo", tbNo, "status", "1", "service", "TAppTranBR.download",
                "key", "k", "class", "TExportTranBR", "printClassName", "TRptTranBR").getRedirectedUrl());
        // After the custom grid is saved, the list is checked not to show the update-time column.
        post(FORM + ".setExecuteCustomGrid", "save", "true");
        assertTrue(!page(FORM + "?submit=1&TBNo_=BR*&Status_=-2").contains("更新时间"));
    }

    @Test
    void linesAreChangedAndTheLossConfirmedUndoneAndVoided() throws Exception {
        String tbNo = newLoss(true);
        String data = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"WHCode_\":\"W1\",\"DeptCode_\":\"D01\",\"Remark_\":\"破损\"},"
                + "\"body\":[{\"It_\":\"1\",\"Num_\":\"3\",\"Remark_\":\"压坏\"},{\"It_\":\"2\",\"Num_\":\"2\"}]}";
        assertTrue(post(FORM + ".saveData", "data", data).getContentAsString().contains("保存成功！"));
        // modifyBody takes document and line in the query and redirects to modify; the new
        // quantity 1 is read back from TranC2B.
        assertEquals("TFrmTranBR.modify", post(FORM + ".modifyBody?tbNo=" + tbNo + "&it=2", "Num_", "1", "Remark_", "",
                "opera", "save").getRedirectedUrl());
        assertEquals(1, num(tbNo, "P2"));
        assertTrue(page(FORM + ".deleteBody?it=2").contains("删除成功！"));
        post(FORM + ".selectProduct", "products", "P2", "num", "1");
        assertEquals("TFrmTranBR.modify", post(FORM + ".contentDeleteBody", "it", "2").getRedirectedUrl());
        assertTrue(page(FORM + ".modify").contains("删除成功！"));

        assertEquals("单据已生效！", status(tbNo, 1));
        assertEquals(7, stock("P1"));
        assertEquals(3, count("select BRNum_ from StockNum where CorpNo_=? and PartCode_='P1' and CWCode_='W1'", CORP));
        // A second confirm of the same loss is refused, so its stock is taken only once.
        assertEquals("不可以重复确认单据！", status(tbNo, 1));
        assertEquals("单据已撤销！", status(tbNo, 0));
        assertEquals(10, stock("P1"));
        assertEquals("单据已作废！", status(tbNo, -1));
    }

    @Test
    void refusesAnEmptyLossAndAUserWithoutTheRight() throws Exception {
        String tbNo = newLoss(false);
        // A loss with no lines is refused before any right is checked for this admin user.
        assertEquals("单身记录为空，不允许确认单据！", status(tbNo, 1));
        // The service runs locally with a handle whose session is user T9000102, who lacks the
        // right to confirm; the refusal comes back as the service's message.
        Handle clerk = new Handle();
        clerk.setSession(new WebSession(CORP, "T9000102", "张三", ""));
        assertEquals("您没有库存报损单生效权限，不允许生效！", StockServices.TAppTranBR.update_status
                .callLocal(clerk, DataRow.of("TBNo_", tbNo, "Status_", 1)).message());
    }

    @Test
    void readsTheLinesOfASalesReturn() throws Exception {
        // Sales return AG1 is confirmed, with one line of 2 P1 at a good price of 5 and an
        // original price of 4; the import must return the good price 5 on its first record.
        db.update("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values (?,'AG','AG1',curdate(),1)", CORP);
        db.update("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Num_,GoodUP_,OriUP_) values (?,'AG1',1,'P1',2,5,4)", CORP);
        Handle user = new Handle();
        user.setSession(new WebSession(CORP, "T9000101", "管理员", ""));
        ServiceSign svr = new ServiceSign("TAppTranBR.importFromAG").callLocal(user, DataRow.of("TBNo_", "AG1"));
        assertTrue(svr.isOk(), svr.message());
        DataRow line = svr.dataOut().records().get(0);
        assertEquals(5, line.getDouble("GoodUP_"));
        assertEquals(1, line.getDouble("Rate1_"));
    }

    @Test
    void importsLinesFromExcelAndRereadsTheStock() throws Exception {
        String tbNo = newLoss(false);
        // The workbook has a header row of product code, loss quantity and remark, plus one data
        // row, which sets P1's line to 4.
        byte[] file = excel(new String[] { "商品编号", "报损数量", "备注" }, new String[] { "P1", "4", "过期" });
        assertEquals("TFrmTranBR.modify", upload(FORM + ".importExcel", file).getRedirectedUrl());
        assertEquals(4, num(tbNo, "P1"));
        // Stock is changed to 9 directly in StockNum; updateStock then copies the current book
        // stock into CurStock_ of the document's lines.
        db.update("update StockNum set Stock_=9 where CorpNo_=? and PartCode_='P1' and CWCode_='W1'", CORP);
        assertEquals("TFrmTranBR.modify", post(FORM + ".updateStock").getRedirectedUrl());
        assertTrue(page(FORM + ".modify").contains("重取账面库存已完成！"));
        assertEquals(9, count("select CurStock_ from TranC2B where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    @Test
    void takesLotProductsOut() throws Exception {
        db.update("update PartInfo set UseLotNumber_=1 where CorpNo_=? and Code_='P1'", CORP);
        db.update("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,TBDate_,Type_,Num_,CWCode_,Final_) values"
                + " (?,'P1','L1','AB1',curdate(),0,8,'W1',1)", CORP);
        db.update("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_,FirstInNo_) values (?,'P1','L1',8,'AB1')", CORP);
        String tbNo = newLoss(false);
        // The lot list row must hold 8 as a whole cell, bounded by bars on both sides.
        assertTrue(row(page(FORM + ".importLotNo?tbNo=" + tbNo), "L1").contains("|8|"));
        // tbNos here is "part`lot`warehouse" and opera names the loss; the form redirects back to
        // the lot list.
        assertTrue(post(FORM + ".importLotNo_BR", "tbNos", "P1`L1`W1", "opera", tbNo).getRedirectedUrl()
                .startsWith("TFrmTranBR.importLotNo"));
        assertEquals("单据已生效！", status(tbNo, 1));
        assertEquals(1, count("select OutNum_ from t_lotno_total where CorpNo_=? and LotNo_='L1'", CORP));
    }

    @Test
    void scansSecurityCodes() throws Exception {
        // The FrmPartSecurity menu entry makes the modify page offer security-code scanning; codes
        // S1 and S2 of P1 in W1 are both inserted with status 1.
        db.update("insert into CusMenus (CorpNo_,Code_) values (?,'FrmPartSecurity')", CORP);
        db.update("insert into partsecurity (CorpNo_,SecurityCode_,PartCode_,CWCode_,Status_) values"
                + " (?,'S1','P1','W1',1),(?,'S2','P1','W1',1)", CORP, CORP);
        String tbNo = newLoss(false);
        post(FORM + ".selectProduct", "products", "P1", "num", "2");
        assertTrue(page(FORM + ".modify").contains("scanSecurityCode("));
        // Opening securityCode with document, line, part and warehouse sets the context for the
        // securityGoods and addSecurityCode posts that follow.
        page(FORM + ".securityCode?tbNo=" + tbNo + "&it=1&status=0&partCode=P1&cwCode=W1");
        // The unknown code S9 is refused and S1 is scanned. S2 is then added from the selection
        // list as "code`document`line".
        post(FORM + ".securityGoods", "SecurityCode_", "S9", "num", "1");
        assertTrue(page(FORM + ".securityCode").contains("此防伪码不存在，不允许扫描！"));
        post(FORM + ".securityGoods", "SecurityCode_", "S1", "num", "1");
        assertTrue(row(page(FORM + ".selectSecurityCode"), "S2").contains("螺丝"));
        assertEquals("TFrmTranBR.securityCode", post(FORM + ".addSecurityCode", "checkBoxName", "S2`" + tbNo + "`1")
                .getRedirectedUrl());
        assertEquals("单据已生效！", status(tbNo, 1));
        // Confirming sets both codes to status 3. After the undo S2 can be deleted, leaving S1 as
        // the document's one transecurity row.
        assertEquals(2, count("select count(*) from partsecurity where CorpNo_=? and Status_=3", CORP));
        assertEquals("单据已撤销！", status(tbNo, 0));
        post(FORM + ".deleteSecurityBR", "securityCode", "S2", "partCode", "P1");
        assertTrue(page(FORM + ".securityCode").contains("删除成功！"));
        assertEquals(1, count("select count(*) from transecurity where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

}
