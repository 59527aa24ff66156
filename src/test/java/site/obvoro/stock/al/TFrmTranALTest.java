/*
 * Drives the 商品拆装单 screens through posts and page loads, then checks the database rows and page
 * messages they leave. Before each test, data() sets up department D1, the product FG, and W1 as
 * both the default out and in warehouse. newDocument creates and opens a document, and later posts
 * that name no document number act on the document last opened through modify. Stock is read for
 * W1 in the month YM. Undoing a confirmation brings P1 back to 10, so the counts here start from
 * 10 P1.
 */
package site.obvoro.stock.al;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.io.ByteArrayInputStream;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import site.obvoro.stock.StockTestBase;

/**
 * 商品拆装单 through the dispatcher: the parts P1 and P2 of W1 go out, the product FG comes in (all
 * in W1).
 */
class TFrmTranALTest extends StockTestBase {
    private static final String FORM = "/forms/TFrmTranAL";

    /**
     * Runs before each test: D1 is the department every document is made for, and FG is the
     * product assembled, with an in price of 30. The two user options make W1 both the out and the
     * in warehouse, which the list row 装配部|W1|W1 later shows.
     */
    @BeforeEach
    void data() {
        db.update("insert into Dept (CorpNo_,Code_,Name_) values (?,'D1','装配部')", CORP);
        db.update("insert into PartInfo (CorpNo_,Code_,ObjType_,Desc_,Spec_,Unit_,InUP_,ListUP_) values"
                + " (?,'FG','1003','台灯','T1','台',30,60)", CORP);
        db.update("insert into UserOptions (CorpNo_,UserCode_,Code_,Value_) values (?,'T9000101','LocalDefaultWHOut','W1'),"
                + "(?,'T9000101','LocalDefaultWHIn','W1')", CORP, CORP);
    }

    /** A new document of D1 (appendHead), opened (modify); its number. */
    private String newDocument() throws Exception {
        // The redirect names the new document; 5 is the length of "tbNo=", so everything after it
        // is the number.
        String url = post(FORM + ".appendHead", "deptCode", "D1").getRedirectedUrl();
        String tbNo = url.substring(url.indexOf("tbNo=") + 5);
        // Loading modify makes this the current document, which addDetail and createBR rely on
        // because they carry no number.
        page(FORM + ".modify?tbNo=" + tbNo);
        return tbNo;
    }

    /** A document taking 2 P1 and 1 P2 out of W1 to put 1 FG in. */
    private String assembly() throws Exception {
        String tbNo = newDocument();
        // type false puts a line on the out side and true on the in side, matching the 出库 and 入库
        // labels checked in the PDF.
        post(FORM + ".addDetail", "products", "P1", "num", "2", "type", "false");
        post(FORM + ".addDetail", "products", "P2", "num", "1", "type", "false");
        post(FORM + ".addDetail", "products", "FG", "num", "1", "type", "true");
        return tbNo;
    }

    /**
     * Returns the text of the element with id="message", from the first '>' after the attribute to
     * the next '<'. For example, <div id="message" class="m">OK</div> gives OK. A page without
     * that id gives an empty string.
     */
    private String message(String url) throws Exception {
        String page = page(url);
        int at = page.indexOf("id=\"message\"");
        return at < 0 ? "" : page.substring(page.indexOf('>', at) + 1, page.indexOf('<', at));
    }

    /**
     * Stock_ of one product in W1 for the month YM; queryForObject fails unless exactly one row
     * matches.
     */
    private double stock(String partCode) {
        return db.queryForObject("select Stock_ from StockNum where CorpNo_=? and PartCode_=? and CWCode_='W1' and YM_=?",
                Double.class, CORP, partCode, YM);
    }

    private int status(String tbNo) {
        // count is used for the single Status_ value of the head, so a voided document reads -1.
        return count("select Status_ from TranD2H where CorpNo_=? and TBNo_=?", CORP, tbNo);
    }

    @Test
    void listAndNewDocument() throws Exception {
        // Step 1 only leads to the department picker; the head itself is made by appendHead.
        assertEquals("SelectDeptInfo", post(FORM + ".appendStep1").getRedirectedUrl());
        String tbNo = newDocument();
        String row = row(page(FORM + "?submit=1&TBNo_=&Status_=-2"), tbNo);
        // The list row joins its cells with '|': the department name, then the out and in
        // warehouses taken from the user options.
        assertTrue(row.contains("装配部|W1|W1"), row);
    }

    @Test
    void addLinesChangeAndDelete() throws Exception {
        String tbNo = newDocument();
        page(FORM + ".selectProduct");
        // The product search shows P1 (螺丝) with its unit 个 and 10, the P1 stock these tests start
        // from.
        String row = row(page(FORM + ".selectProduct?submit=1&SearchText_=P1"), "螺丝");
        assertTrue(row.contains("个|10"), row);
        // Two products in one post each get an out line of 2, and the answer names the current
        // document.
        String answer = post(FORM + ".addDetail", "products", "P1", "products", "P2", "num", "2", "type", "false")
                .getContentAsString();
        assertTrue(answer.contains("已添加商品至单据 " + tbNo), answer);
        row = row(page(FORM + ".modify?tbNo=" + tbNo), "螺母");
        // The P2 (螺母) line shows 出库 and -3, the same figure that confirmUndoAndVoid sees fall to
        // -4 when one P2 goes out.
        assertTrue(row.contains("出库|-3"), row);

        String data = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Remark_\":\"组装\"},\"body\":[{\"It_\":\"1\",\"Num_\":\"4\","
                + "\"OriUP_\":\"2\",\"OriAmount_\":\"8\",\"Remark_\":\"\"}]}";
        assertTrue(post(FORM + ".saveData", "data", data).getContentAsString().contains("保存成功！"));
        post(FORM + ".modifyBody", "tbNo", tbNo, "it", "2", "opera", "save", "Num_", "3", "OriUP_", "1", "OriAmount_", "3",
                "Type_", "false");
        assertEquals(4, count("select Num_ from TranD2B where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo));
        assertEquals(3, count("select OriAmount_ from TranD2B where CorpNo_=? and TBNo_=? and It_=2", CORP, tbNo));

        assertEquals("TFrmTranAL.modify", post(FORM + ".contentDeleteBody", "it", "2").getRedirectedUrl());
        assertTrue(post(FORM + ".deleteBody", "it", "1").getContentAsString().contains("删除成功！"));
        assertEquals(0, count("select count(*) from TranD2B where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    @Test
    void emptyDocumentNumberIsRefused() throws Exception {
        // An empty TBNo_ is refused whatever the body holds.
        assertTrue(post(FORM + ".saveData", "data", "{\"head\":{\"TBNo_\":\"\"},\"body\":[]}").getContentAsString()
                .contains("单号不能为空"));
    }

    @Test
    void confirmUndoAndVoid() throws Exception {
        String tbNo = assembly();
        // Confirming takes 2 P1 out (10 to 8) and 1 P2 out (-3 to -4), puts 1 FG in (0 to 1), and
        // writes one accounting source row.
        assertEquals("单据已生效！", message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=1"));
        assertEquals(8, stock("P1"));
        assertEquals(-4, stock("P2"));
        assertEquals(1, stock("FG"));
        assertEquals(1, count("select count(*) from t_ac_source_data where corp_no_=? and tb_no_=?", CORP, tbNo));
        assertEquals("不可以重复确认单据！", message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=1"));
        // A confirmed document cannot be voided directly. It is first undone with status 0, which
        // returns P1 to 10 and FG to 0, and only then voided to status -1.
        assertEquals("您不可以直接作废已生效的单据！", message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=-1"));

        assertEquals("单据已撤销！", message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=0"));
        assertEquals(10, stock("P1"));
        assertEquals(0, stock("FG"));
        assertEquals("单据已作废！", message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=-1"));
        assertEquals(-1, status(tbNo));
    }

    @Test
    void movingAverageCostOfTheProductComingIn() throws Exception {
        // With CostCalMethod 1, confirming sets FG's cost to its in price of 30 from PartInfo,
        // while P1 keeps its 1.8.
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'CostCalMethod','1')", CORP);
        String tbNo = assembly();
        assertEquals("单据已生效！", message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=1"));
        // FG comes in at its price of 30; the parts going out keep theirs
        assertEquals(30, db.queryForObject("select CostUP_ from PartInfo where CorpNo_=? and Code_='FG'", Double.class, CORP));
        assertEquals(1.8, db.queryForObject("select CostUP_ from PartInfo where CorpNo_=? and Code_='P1'", Double.class, CORP));
    }

    @Test
    void anAssemblyOfAnEarlierMonthIsRecounted() throws Exception {
        // The document is moved to the first day of two months ago; the month before that closes
        // with the stock rows inserted below. W2 becomes the in warehouse, so FG is counted apart
        // from the parts.
        YearMonth month = YearMonth.now().minusMonths(2);
        String before = month.minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        db.update("update UserOptions set Value_='W2' where CorpNo_=? and Code_='LocalDefaultWHIn'", CORP);
        // the months before the assembly's close with 10 P1 in W1 and 5 FG in W2, this month opens without them
        db.update("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,InitStock_,Stock_) values (?,?,'P1','W1',10,10),"
                + "(?,?,'FG','W2',5,5),(?,?,'FG','W2',0,0)", CORP, before, CORP, before, CORP, YM);
        String tbNo = assembly();
        // A saveData with an empty body sets just the head date, which places the assembly in that
        // earlier month.
        post(FORM + ".saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"TBDate_\":\"" + month.atDay(1) + "\"},\"body\":[]}");
        assertEquals("单据已生效！", message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=1"));
        // the parts went out of W1 and FG came into W2: this month opens with 8 P1 and 6 FG
        assertEquals(18, db.queryForObject("select Stock_ from StockNum where CorpNo_=? and PartCode_='P1' and CWCode_='W1'"
                + " and YM_=?", Double.class, CORP, YM));
        assertEquals(6, db.queryForObject("select InitStock_ from StockNum where CorpNo_=? and PartCode_='FG' and CWCode_='W2'"
                + " and YM_=?", Double.class, CORP, YM));
    }

    @Test
    void confirmNeedsTheRightAndBothSides() throws Exception {
        String tbNo = newDocument();
        post(FORM + ".addDetail", "products", "P1", "num", "1", "type", "false");
        // A document with out lines alone cannot be confirmed.
        assertEquals("没有入库资料，不允许生效！", message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=1"));

        // The execute option of stock.tran.al does not grant confirming, so T9000102, logged in
        // next, is still refused.
        db.update("insert into UserRights (CorpNo_,UserCode_,Permission_,Option_) values (?,'T9000102','stock.tran.al',"
                + "'execute')", CORP);
        post("/login", "corpNo", CORP, "userCode", "T9000102");
        assertEquals("您没有商品拆装单生效权限，不允许生效！", message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=1"));
    }

    @Test
    void copyRepairAndLossDocument() throws Exception {
        String tbNo = assembly();
        // The copy's number is cut from its redirect as in newDocument, and all three lines of the
        // assembly are copied.
        String url = post(FORM + ".copyAL", "copyTBNo", tbNo).getRedirectedUrl();
        String copy = url.substring(url.indexOf("tbNo=") + 5);
        assertEquals("新拆装单 " + copy + " 复制完成！", message(FORM + ".modify?tbNo=" + copy));
        assertEquals(3, count("select count(*) from TranD2B where CorpNo_=? and TBNo_=?", CORP, copy));

        // repair returns to the list and leaves its message for the next list page.
        assertEquals("TFrmTranAL", post(FORM + ".repair", "tbNo", copy).getRedirectedUrl());
        assertEquals("拆装单-" + copy + "异常数据修复完成!", message(FORM));

        // createBR works on the document opened last, so the original is confirmed through modify
        // just before. It makes a BR head carrying the original number in ManageNo_ and a single
        // line for FG, the in side.
        page(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=1");
        String br = post(FORM + ".createBR").getRedirectedUrl();
        assertTrue(br.startsWith("TFrmTranBR.modify?tbNo=BR"), br);
        assertEquals(tbNo, db.queryForObject("select ManageNo_ from TranC2H where CorpNo_=? and TB_='BR'", String.class, CORP));
        assertEquals("FG", db.queryForObject("select PartCode_ from TranC2B where CorpNo_=?", String.class, CORP));
    }

    @Test
    void stockPrintAndPdf() throws Exception {
        String tbNo = assembly();
        db.update("update StockNum set Stock_=7 where CorpNo_=? and PartCode_='P1' and CWCode_='W1'", CORP);
        assertEquals("TFrmTranAL.modify", post(FORM + ".updateStock", "tbNo", tbNo).getRedirectedUrl());
        assertEquals(7, count("select CurStock_ from TranD2B where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo));

        // Without report security, the print of this unconfirmed document goes to FrmSendPrint.
        // With EnableReportSecurity on, the same print is refused and the refusal shows on modify.
        String[] print = { "tbNo", tbNo, "status", "0", "class", "TExportTranAL", "printClassName", "TRptTranAL" };
        assertEquals("FrmSendPrint", post(FORM + ".sendPrint", print).getRedirectedUrl());
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'EnableReportSecurity','on')", CORP);
        post(FORM + ".sendPrint", print);
        assertEquals("当前单据未确认生效，不允许打印", message(FORM + ".modify?tbNo=" + tbNo));

        MockHttpServletResponse pdf = post(FORM + ".exportPdf", "tbNo", tbNo);
        // Page 1 of the exported PDF must hold the title, the department, each side's product with
        // its label, and the total line.
        String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf.getContentAsByteArray()), 1);
        for (String part : new String[] { "测试公司拆装单", "装配部", "螺丝 M8", "出库", "台灯 T1", "入库", "汇总：", "35" })
            assertTrue(text.contains(part), part + " not in " + text);

        page(FORM + "?submit=1&TBNo_=&Status_=-2");
        // After the custom grid is saved with the field UpdateDate_, the list no longer shows the
        // 建档人员 column.
        post(FORM + ".setExecuteCustomGrid", "save", "true", "field", "UpdateDate_");
        assertTrue(!page(FORM + "?submit=1&TBNo_=&Status_=-2").contains("建档人员"));
    }

    @Test
    void lotsOfTheDocument() throws Exception {
        // P1 and FG use lots; lot L1 holds 10 P1 in W1, entered by AB1.
        db.update("update PartInfo set UseLotNumber_=1 where CorpNo_=? and Code_ in ('P1','FG')", CORP);
        db.update("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,TBDate_,Type_,Num_,CWCode_,Final_) values"
                + " (?,'P1','L1','AB1',curdate(),0,10,'W1',1)", CORP);
        db.update("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_) values (?,'P1','L1',10)", CORP);
        String tbNo = newDocument();
        page(FORM + ".searchLotNoDetail");
        assertEquals("TFrmTranAL.searchLotNoDetail", post(FORM + ".appendLotNoDetail", "barcode", "L1").getRedirectedUrl());
        // In the checkbox values the second field is the quantity: the page offers P1`10.0`10`L1,
        // the post sends 4 in its place, and 4 is what later ends up used. With realityPartCode
        // FG, this adds two lines carrying L1.
        assertTrue(page(FORM + ".searchLotNoDetail").contains("value=\"P1`10.0`10`L1\""));
        assertEquals("TFrmTranAL.modify", post(FORM + ".appendALBody", "checkBoxName", "P1`4`10`L1", "realityPartCode", "FG")
                .getRedirectedUrl());
        assertEquals(2, count("select count(*) from TranD2B where CorpNo_=? and TBNo_=? and LotNo_='L1'", CORP, tbNo));

        String page = page(FORM + ".selectLotNo?tbNo=" + tbNo + "&status=0");
        assertTrue(page.contains("javascript:selectLotNo(&#39;P1&#39;"), page);
        String data = "{\"head\":{},\"body\":[{\"PartCode_\":\"FG\",\"LotNo_\":\"LFG\"}]}";
        // Only the FG line, the in side, can take a new lot; the same save for P1 is refused.
        assertTrue(post(FORM + ".saveLotNo", "data", data).getContentAsString().contains("保存成功"));
        data = "{\"head\":{},\"body\":[{\"PartCode_\":\"P1\",\"LotNo_\":\"L1\"}]}";
        assertTrue(post(FORM + ".saveLotNo", "data", data).getContentAsString().contains("料号 P1 不是拆装入库状态"));

        // Saving on selectLotNo books the lots: 4 of AB1's L1 are used, and 4 FG come in under
        // LFG.
        assertEquals("TFrmTranAL.modify?tbNo=" + tbNo,
                post(FORM + ".selectLotNo", "tbNo", tbNo, "status", "0", "opera", "save").getRedirectedUrl());
        assertEquals(4, db.queryForObject("select UsedNum_ from t_lotno_detail where CorpNo_=? and TBNo_='AB1'", Double.class, CORP));
        assertEquals(4, db.queryForObject("select InNum_ from t_lotno_total where CorpNo_=? and LotNo_='LFG'", Double.class, CORP));
    }

    @Test
    void securityCodesOfTheLines() throws Exception {
        db.update("insert into CusMenus (CorpNo_,Code_) values (?,'FrmPartSecurity')", CORP);
        // S1 and S2 are two security codes of P1 in W1 with status 1.
        db.update("insert into partsecurity (CorpNo_,SecurityCode_,PartCode_,CWCode_,Status_) values (?,'S1','P1','W1',1),"
                + "(?,'S2','P1','W1',1)", CORP, CORP);
        String tbNo = assembly();
        String scan = FORM + ".securityCode?tbNo=" + tbNo + "&it=1&status=0&type=out&partCode=P1&cwCode=W1";
        page(scan);
        post(FORM + ".securityGoods", "SecurityCode_", "X9", "num", "1");
        assertEquals("出库失败，不存在此防伪码！", message(FORM + ".securityCode"));

        assertTrue(page(FORM + ".selectSecurityCode?tbNo=" + tbNo + "&it=1&partCode=P1&cwCode=W1").contains("S2`" + tbNo + "`1"));
        assertEquals("TFrmTranAL.securityCode", post(FORM + ".addSecurityCode", "checkBoxName", "S1`" + tbNo + "`1")
                .getRedirectedUrl());
        assertEquals("TFrmTranAL.securityCode", upload(FORM + ".importSecurityCode", excel(new String[] { "防伪码" },
                new String[] { "S2" }), "tbNo", tbNo, "it", "1", "partCode", "P1", "type", "out").getRedirectedUrl());
        String page = page(FORM + ".securityCode");
        // The export address sits inside exportExcel('...') with HTML escapes; 17 is the length of
        // exportExcel(&#39;, and &amp; is turned back into &.
        String export = page.substring(page.indexOf("exportExcel(&#39;") + 17, page.indexOf("&#39;)")).replace("&amp;", "&");
        byte[] file = mvc.perform(get("/forms/" + export).session(session)).andReturn().getResponse().getContentAsByteArray();
        assertEquals("S2", WorkbookFactory.create(new ByteArrayInputStream(file)).getSheetAt(0).getRow(1).getCell(3)
                .getStringCellValue());
        assertEquals(2, count("select count(*) from transecurity where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo));

        // Deleting S2 leaves 1 scanned code against the line's 2, so confirming is refused with
        // both counts named.
        post(FORM + ".deleteSecurityAL", "securityCode", "S2", "partCode", "P1");
        assertEquals("删除成功！", message(FORM + ".securityCode"));
        assertEquals(tbNo + "-1 商品[螺丝,M8] 拆装数量 2 已扫描数量 1，二者不一致，不允许生效！",
                message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=1"));
    }

}
