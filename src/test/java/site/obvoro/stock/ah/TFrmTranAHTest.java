/*
 * Drives the transfer form TFrmTranAH through the dispatcher as the logged-in test user and checks
 * both its pages and the rows it leaves, chiefly in TranB3H/TranB3B, StockNum, partsecurity and
 * t_lotno_detail. Helpers create a transfer through the two warehouse steps and open it, so that
 * later handlers posted without a tbNo act on it. They also add products, and read back the page's
 * message div or a warehouse's stock for the current month. Most tests confirm with
 * updateStatus=1, revoke with updateStatus=0 and compare stock against the fixture figures. Where
 * a test needs more data, it inserts rows straight into the tables first.
 */
package site.obvoro.stock.ah;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.WebSession;
import site.obvoro.common.stock.StockServices;
import site.obvoro.stock.StockTestBase;

/** 库别调拨单 (TFrmTranAH) through the dispatcher, on P1 (10 in W1, 5 in W2) and P2 (-3 in W1). */
class TFrmTranAHTest extends StockTestBase {
    private static final String FORM = "/forms/TFrmTranAH";

    /** A new transfer from src to tar by the two steps, opened for editing; its number. */
    private String newTransfer(String src, String tar) throws Exception {
        // appendStep1 only redirects to the warehouse choice; the page check proves step one was
        // shown before the source is posted.
        assertEquals("TFrmTranAH.selectStockCW", post(FORM + ".appendStep1").getRedirectedUrl());
        assertTrue(page(FORM + ".selectStockCW").contains("第一步：选择调出仓别"));
        // The source warehouse goes in with step two and the target with appendHead, which creates
        // the document and redirects to its edit page.
        post(FORM + ".appendStep2", "CWCode", src);
        String url = post(FORM + ".appendHead", "CWCode", tar).getRedirectedUrl();
        // The number is everything after "tbNo=", so it must be the last parameter of the
        // redirect.
        String tbNo = url.substring(url.indexOf("tbNo=") + 5);
        // Opening the edit page makes this the current document; the tests rely on handlers posted
        // without a tbNo, such as selectProduct, appendSrc or deleteBody, acting on it.
        page(FORM + ".modify?tbNo=" + tbNo);
        return tbNo;
    }

    /** The transfer with the products (code or "code,num") added by the product choice. */
    private String transfer(String... products) throws Exception {
        String tbNo = newTransfer("W1", "W2");
        // Parameters alternate name and value: for ("P1", "P2") the array is products, P1,
        // products, P2, num, 2, so each product without its own quantity gets 2.
        String[] params = new String[products.length * 2 + 2];
        for (int i = 0; i < products.length; i++) {
            params[i * 2] = "products";
            params[i * 2 + 1] = products[i];
        }
        params[params.length - 2] = "num";
        params[params.length - 1] = "2";
        assertEquals("TFrmTranAH.modify", post(FORM + ".selectProduct", params).getRedirectedUrl());
        return tbNo;
    }

    /**
     * Returns the text of the element with id="message", from the '>' closing its opening tag up
     * to the next "</div>", so a message holding a nested div would be cut short.
     */
    private String message(String url) throws Exception {
        String page = page(url);
        int at = page.indexOf("id=\"message\"");
        return page.substring(page.indexOf('>', at) + 1, page.indexOf("</div>", at));
    }

    /**
     * updateStatus=1 asks the form to confirm the document and 0 to revoke it; the result is the
     * message the page shows.
     */
    private String status(String tbNo, int status) throws Exception {
        return message(FORM + ".modify?tbNo=" + tbNo + "&updateStatus=" + status);
    }

    /** The parameters of the page's link to the handler, as name, value pairs. */
    private static String[] link(String page, String handler) {
        // Searching for the quote from at + 6 skips the one opening the href, so the next '"' is
        // the one closing the link.
        int at = page.indexOf("href=\"" + handler + "?");
        // "&amp;" is unescaped before splitting, since the link is read from HTML source.
        String query = page.substring(page.indexOf('?', at) + 1, page.indexOf('"', at + 6)).replace("&amp;", "&");
        // Splitting on both '&' and '=' yields name, value, name, value in order, ready to pass to
        // post as pairs, each part URL-decoded as UTF-8.
        return java.util.Arrays.stream(query.split("[&=]"))
                .map(part -> java.net.URLDecoder.decode(part, StandardCharsets.UTF_8)).toArray(String[]::new);
    }

    /**
     * Reads the stock of the current month YM only, which is what the recount test needs to see
     * carried-over figures.
     */
    private double stock(String partCode, String cwCode) {
        return db.queryForObject("select Stock_ from StockNum where CorpNo_=? and PartCode_=? and CWCode_=? and YM_=?",
                Double.class, CORP, partCode, cwCode, YM);
    }

    /** Saves the document with the lines' changes given (JSON rows), as the page's 保存 does. */
    private String saveData(String tbNo, String body) throws Exception {
        // The rows are spliced into the JSON array as given, so an empty string saves only the
        // head; Remark_ is always set to 备注.
        return post(FORM + ".saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"Remark_\":\"备注\"},\"body\":["
                + body + "]}").getContentAsString();
    }

    @Test
    void lifeOfATransfer() throws Exception {
        // P1 (螺丝) and P2 each start with 2 from the transfer helper.
        String tbNo = transfer("P1", "P2");
        assertTrue(row(page(FORM + ".modify?tbNo=" + tbNo), "螺丝").contains("W1|"));
        post(FORM + ".modifyBody", "tbNo", tbNo, "it", "1", "opera", "save", "Num_", "4", "Num1_", "4", "Remark_", "改");
        assertTrue(saveData(tbNo, "{\"It_\":\"2\",\"Num_\":\"3\",\"Num1_\":\"3\"}").contains("保存成功！"));
        post(FORM + ".copyItem", "tbNo", tbNo, "it", "2");
        assertEquals(3, count("select count(*) from TranB3B where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertTrue(post(FORM + ".deleteBody", "it", "3").getContentAsString().contains("删除成功！"));
        assertEquals(7, count("select sum(Num_) from TranB3B where CorpNo_=? and TBNo_=?", CORP, tbNo));

        assertEquals("单据已生效！", status(tbNo, 1));
        // Confirming moves 4 P1 from W1 to W2 (10 - 4 = 6, 5 + 4 = 9) and 3 P2 out of W1 (-3 - 3 =
        // -6), so stock may go below zero.
        assertEquals(6, stock("P1", "W1"));
        assertEquals(9, stock("P1", "W2"));
        assertEquals(-6, stock("P2", "W1"));
        // Once confirmed, the document refuses a second confirmation and any save.
        assertEquals("不可以重复确认单据！", status(tbNo, 1));
        assertTrue(saveData(tbNo, "").contains("已确认的单据不可以进行修改保存！"));

        String list = page(FORM);
        assertTrue(row(list, tbNo).contains("W1|W2|"));
        // Row 0 of the exported sheet is the header, so row 1 holds this transfer.
        assertEquals(tbNo, export(list).getRow(1).getCell(0).getStringCellValue());

        // Revoking puts back exactly the fixture figures.
        assertEquals("单据已撤销！", status(tbNo, 0));
        assertEquals(10, stock("P1", "W1"));
        assertEquals(5, stock("P1", "W2"));
        assertEquals(-3, stock("P2", "W1"));
    }

    @Test
    void importsTheStockOfTheSourceWarehouseOnly() throws Exception {
        // W2 holds only P1 (5), so importing its stock gives one line of 5 while P2, kept in W1,
        // is left out.
        String tbNo = newTransfer("W2", "W1");
        assertEquals("TFrmTranAH.modify", post(FORM + ".appendSrc").getRedirectedUrl());
        assertEquals("成功导入调出仓别数据！", message(FORM + ".modify?tbNo=" + tbNo));
        assertEquals(1, count("select count(*) from TranB3B where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals(5, count("select Num_ from TranB3B where CorpNo_=? and TBNo_=? and PartCode_='P1'", CORP, tbNo));
    }

    @Test
    void aTransferOfAnEarlierMonthIsRecounted() throws Exception {
        // The transfer is dated two months back and the closing figures belong to the month before
        // that, so the recount must carry stock through two month ends.
        YearMonth month = YearMonth.now().minusMonths(2);
        String before = month.minusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        // the months before the transfer's close with 10 P1 in W1 and 5 in W2, this month opens without them
        db.update("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,InitStock_,Stock_) values (?,?,'P1','W1',10,10),"
                + "(?,?,'P1','W2',5,5)", CORP, before, CORP, before);
        String tbNo = transfer("P1");
        // Only the date changes; an empty body keeps the P1 line of 2.
        post(FORM + ".saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"TBDate_\":\"" + month.atDay(1)
                + "\"},\"body\":[]}");
        assertEquals("单据已生效！", status(tbNo, 1));
        // 2 went from W1 to W2 then: this month opens with 8 in W1 and 7 in W2
        assertEquals(18, stock("P1", "W1"));
        assertEquals(12, stock("P1", "W2"));
    }

    @Test
    void refusesAnEmptyTransferAndAUserWithoutTheRight() throws Exception {
        String tbNo = newTransfer("W1", "W2");
        // A document without lines cannot be confirmed.
        assertEquals("单身记录为空，不允许确认单据！", status(tbNo, 1));
        // A transfer from W1 to W1 is refused, and the message shows on the warehouse page.
        post(FORM + ".appendStep2", "CWCode", "W1");
        post(FORM + ".appendHead", "CWCode", "W1");
        assertTrue(message(FORM + ".selectStockCW").contains("源头存储仓别与目标存储仓别一致，无法执行调拨作业！"));

        // The service is called directly, under a session for another user, to check the confirm
        // right without the form.
        Handle clerk = new Handle();
        clerk.setSession(new WebSession(CORP, "T9000102", "张三", ""));
        assertEquals("您没有调拨单生效权限，不允许生效！", StockServices.TAppTranAH.update_status
                .callLocal(clerk, DataRow.of("TBNo_", tbNo, "Status_", 1)).message());
    }

    @Test
    void linesFromOrdersSalesAndRetail() throws Exception {
        // The order line asks for 7 and 2 have gone out, so the choice page offers 5 and the line
        // added from it holds 5.
        db.update("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,WHCode_) values (?,'OD','OD1',curdate(),'C1',1,'W1')",
                CORP);
        db.update("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OutNum_) values"
                + " (?,'OD1',1,'P1','螺丝','M8','个',7,2)", CORP);
        db.update("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,Status_) values (?,'BC','BC1',curdate(),1)", CORP);
        db.update("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_) values (?,'BC1',1,'P2','螺母',2)", CORP);
        db.update("insert into TranB2H (CorpNo_,TB_,TBNo_,TBDate_,Status_,WHCode_) values (?,'BE','BE1',curdate(),1,'W1')",
                CORP);
        db.update("insert into TranB2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Num_) values (?,'BE1',1,'P1','螺丝',1)", CORP);
        String tbNo = newTransfer("W1", "W2");

        assertTrue(row(page(FORM + ".selectODToAH"), "OD1").contains("5|"));
        assertTrue(post(FORM + ".appendODToAH", "products", "OD1|1").getContentAsString().contains("添加成功!"));
        // Sales line BC1|1 adds a P2 line; the checkbox value joins document number and line with
        // '|'.
        assertTrue(page(FORM + ".selectBCToAH").contains("value=\"BC1|1\""));
        assertTrue(post(FORM + ".appendBCToAH", "products", "BC1|1").getContentAsString().contains("添加成功!"));
        assertTrue(page(FORM + ".selectBEToAH").contains("value=\"BE1|1\""));
        assertTrue(post(FORM + ".appendBEToAH", "products", "BE1|9").getContentAsString().contains("零售单BE1单序9不存在。"));
        post(FORM + ".appendBEToAH", "products", "BE1|1");
        assertEquals(6, db.queryForObject("select Num_ from TranB3B where CorpNo_=? and TBNo_=? and PartCode_='P1'",
                Double.class, CORP, tbNo));
        assertEquals(10, db.queryForObject("select Stock_ from TranB3B where CorpNo_=? and TBNo_=? and PartCode_='P1'",
                Double.class, CORP, tbNo));

        // W1 holds both P1 and P2, so importing its stock gives two lines, taking P2 even at -3.
        String other = newTransfer("W1", "W2");
        post(FORM + ".appendSrc");
        assertEquals("成功导入调出仓别数据！", message(FORM + ".modify"));
        assertEquals(2, count("select count(*) from TranB3B where CorpNo_=? and TBNo_=?", CORP, other));
    }

    @Test
    void excelOntoLinesTakenFromAnOrder() throws Exception {
        db.update("insert into OrdH (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,Status_,WHCode_) values (?,'OD','OD1',curdate(),'C1',1,'W1')",
                CORP);
        db.update("insert into OrdB (CorpNo_,TBNo_,It_,PartCode_,Num_) values (?,'OD1',1,'P1',5)", CORP);
        String tbNo = newTransfer("W1", "W2");
        // The order gives a P1 line of 5 and the Excel row adds 1 to it, so the single line ends
        // at 6 with Rate1_ 1 and Num1_ 6, read back with four decimals.
        post(FORM + ".appendODToAH", "products", "OD1|1");
        assertEquals("TFrmTranAH.modify", upload(FORM + ".importExcel",
                excel(new String[] { "商品编号", "数量", "备注" }, new String[] { "P1", "1", "" })).getRedirectedUrl());
        assertEquals("6.0000,1.0000,6.0000", db.queryForObject("select concat_ws(',',Num_,Rate1_,Num1_) from TranB3B"
                + " where CorpNo_=? and TBNo_=?", String.class, CORP, tbNo));
    }

    @Test
    void arrivalAndLogisticsOfATransferOnTheWay() throws Exception {
        // WT is listed with WayDays_ 5; the transfer runs W1 to WT, and the save names W2 as
        // EndWHCode_.
        db.update("insert into stockcwlist (CorpNo_,CWCode_,It_,RepairedCW_,WayDays_) values (?,'WT',3,1,5)", CORP);
        String tbNo = newTransfer("W1", "WT");
        post(FORM + ".selectProduct", "products", "P1", "num", "4");
        post(FORM + ".saveData", "data", "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"SrcWHCode_\":\"W1\",\"TarWHCode_\":\"WT\","
                + "\"EndWHCode_\":\"W2\"},\"body\":[{\"It_\":\"1\",\"Num_\":\"4\"}]}");
        assertEquals("单据已生效！", status(tbNo, 1));
        assertTrue(row(page(FORM + ".arrival"), tbNo).contains("在途"));

        // Rows are keyed by document number and line joined with '-'; an arrival 9 days after
        // today replaces the 5 transit days with 9.
        assertTrue(post(FORM + ".saveArrivalDate", "data", "{\"head\":{},\"body\":[{\"TBNo_\":\"" + tbNo + "-1\",\"TBDate_\":\""
                + new cn.cerc.db.core.FastDate() + "\",\"ArrivalDate\":\"" + new cn.cerc.db.core.FastDate().inc(
                        cn.cerc.db.core.Datetime.DateType.Day, 9) + "\",\"Remark_\":\"海运\"}]}").getContentAsString()
                .contains("保存成功"));
        assertEquals(9, count("select WayDays_ from TranB3B where CorpNo_=? and TBNo_=?", CORP, tbNo));

        // The logistics page is opened before saving to it.
        post(FORM + ".selectLogistics");
        // The line's amount is weight times unit price: 4 × 2.5 = 10.
        assertTrue(post(FORM + ".saveLogistics", "data", "{\"head\":{\"Logistics_\":\"顺丰\",\"FastMail_\":\"SF1\"},"
                + "\"body\":[{\"It_\":\"1\",\"Weight_\":\"4\",\"OriUP_\":\"2.5\"}]}").getContentAsString().contains("保存成功！"));
        assertEquals(10, count("select OriAmount_ from TranB3B where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertTrue(row(page(FORM + ".saveTrackNo"), "SF1").length() > 0);
        // The tracking number is saved against courier number SF1 and lands on the document head.
        post(FORM + ".save", "data", "{\"head\":{},\"body\":[{\"FastMail_\":\"SF1\",\"TrackNo_\":\"TRK\"}]}");
        assertEquals(1, count("select count(*) from TranB3H where CorpNo_=? and TrackNo_='TRK'", CORP));

        // Checkbox values join document number and line with a backtick; payment is refused while
        // the line is not signed for.
        post(FORM + ".payAH", "checkBoxName", tbNo + "`1");
        assertTrue(message(FORM + ".logisticsBill").contains("还不是签收状态，不允许标识付款！"));
        // Closing with opera 2 succeeds once and is refused the second time.
        post(FORM + ".finishArrival", "opera", "2", "checkBoxName", tbNo + "`1");
        assertEquals("执行完成！", message(FORM + ".arrival"));
        post(FORM + ".finishArrival", "opera", "2", "checkBoxName", tbNo + "`1");
        assertTrue(message(FORM + ".arrival").contains("已结案，不允许重复结案！"));
        post(FORM + ".finishArrival", "opera", "0", "checkBoxName", tbNo + "`1");

        // Marking the line lost moves its 4 P1 out of WT into 遗失仓, leaving WT at 0.
        post(FORM + ".lost", "checkBoxName", tbNo + "`1");
        assertTrue(message(FORM + ".arrival").contains("标识遗失完成！"));
        assertEquals(4, stock("P1", "遗失仓"));
        assertEquals(0, stock("P1", "WT"));
        // Setting the arrived quantity to the full quantity by hand lets the payment mark go
        // through.
        db.update("update TranB3B set ArrivalNum_=Num_ where CorpNo_=? and TBNo_=?", CORP, tbNo);
        post(FORM + ".payAH", "checkBoxName", tbNo + "`1");
        assertEquals("标识付款完成！", message(FORM + ".logisticsBill"));
    }

    @Test
    void transfersFromAnOutStockFile() throws Exception {
        // The file names products by SKU, so SKU1 is mapped to P1 first.
        db.update("insert into t_part_way_sku (CorpNo_,Sku_,PartCode_) values (?,'SKU1','P1')", CORP);
        // Disposed 1 plus shipped 2 moves 3 P1 from US, which held none, into 美国海外仓: -3 and 3.
        String page = upload(FORM + ".importOutStockData", excel(new String[] { "order-id", "sku", "disposed-quantity",
                "shipped-quantity" }, new String[] { "RUSS001", "SKU1", "1", "2" })).getContentAsString();
        assertTrue(page.contains("导入成功！生成单据："), page);
        assertEquals(-3, stock("P1", "US"));
        assertEquals(3, stock("P1", "美国海外仓"));
        assertTrue(page(FORM + ".importOutStockData").contains("上次导入："));
        // An SKU without a mapping fails the import with a message naming it.
        page = upload(FORM + ".importOutStockData", excel(new String[] { "order-id", "sku", "disposed-quantity",
                "shipped-quantity" }, new String[] { "RUSS002", "NONE", "1", "0" })).getContentAsString();
        assertTrue(page.contains("sku NONE 还未对照商品编号，导入失败！"));
    }

    @Test
    void anOutStockFileOfAProductWithoutABoxQuantity() throws Exception {
        db.update("insert into t_part_way_sku (CorpNo_,Sku_,PartCode_) values (?,'SKU1','P1')", CORP);
        // With a box quantity of 0 the import still moves all 3.
        db.update("update PartInfo set BoxNum_=0 where CorpNo_=? and Code_='P1'", CORP);
        String page = upload(FORM + ".importOutStockData", excel(new String[] { "order-id", "sku", "disposed-quantity",
                "shipped-quantity" }, new String[] { "RUSS001", "SKU1", "1", "2" })).getContentAsString();
        assertTrue(page.contains("导入成功！生成单据："), page);
        assertEquals(3, stock("P1", "美国海外仓"));
    }

    @Test
    void securityCodesOfALine() throws Exception {
        db.update("insert into CusMenus (CorpNo_,Code_) values (?,'FrmPartSecurity')", CORP);
        // S1 to S3 are loose P1 codes and S4 and S5 are P2 codes packed in box BOX, all in W1.
        db.update("insert into partsecurity (CorpNo_,SecurityCode_,OutBoxCode_,PartCode_,CWCode_,Status_) values"
                + " (?,'S1','','P1','W1',1),(?,'S2','','P1','W1',1),(?,'S3','','P1','W1',1),(?,'S4','BOX','P2','W1',1),"
                + " (?,'S5','BOX','P2','W1',1)", CORP, CORP, CORP, CORP, CORP);
        String tbNo = transfer("P1", "P2");
        String scan = FORM + ".securityCode?tbNo=" + tbNo + "&it=1&status=0&partCode=P1&cwCode=W1";
        assertTrue(page(scan).contains("商品防伪码扫描"));
        // S1 comes in by scanning, S2 by choosing from the list, where values join code, document
        // and line with backticks, and S3 by an uploaded sheet.
        post(FORM + ".securityGoods", "SecurityCode_", "S1", "num", "1");
        assertEquals("扫描成功！", message(FORM + ".securityCode"));
        assertTrue(page(FORM + ".selectSecurityCode?tbNo=" + tbNo + "&it=1&partCode=P1&cwCode=W1")
                .contains("value=\"S2`" + tbNo + "`1\""));
        post(FORM + ".addSecurityCode", "checkBoxName", "S2`" + tbNo + "`1");
        assertEquals("添加成功", message(FORM + ".securityCode"));
        assertEquals("导入完成！", importCodes(tbNo, "S3"));
        assertEquals(3, count("select count(*) from transecurity where CorpNo_=? and TBNo_=? and It_=1", CORP, tbNo));
        String page = page(FORM + ".securityCode");
        // The export link sits inside a script call, so it is cut out up to the escaped quote and
        // parenthesis that end it.
        String url = page.substring(page.indexOf("TFrmTranAH.exportSecurityCode"), page.indexOf("&#39;)")).replace("&amp;", "&");
        assertEquals(4, exportRows("/forms/" + url));

        post(FORM + ".deleteSecurityAH", "securityCode", "S2");
        assertEquals("删除成功！", message(FORM + ".securityCode"));
        page(FORM + ".securityCode?tbNo=" + tbNo + "&it=2&status=0&partCode=P2&cwCode=W1");
        post(FORM + ".securityGoods", "OutBoxCode_", "NONE", "num", "1");
        assertEquals("不存在此外箱箱码！", message(FORM + ".securityCode"));
        // Scanning box BOX takes S4 and S5 together, filling the line's 2.
        post(FORM + ".securityGoods", "OutBoxCode_", "BOX", "num", "1");
        assertEquals(tbNo, db.queryForObject("select AHNo_ from partsecurity where CorpNo_=? and SecurityCode_='S4'",
                String.class, CORP));
        // two codes scanned for each line of 2: the transfer takes effect and the codes go to W2
        assertEquals("单据已生效！", status(tbNo, 1));
        // S1, S3, S4 and S5 move to W2 with the confirmation.
        assertEquals(4, count("select count(*) from partsecurity where CorpNo_=? and CWCode_='W2'", CORP));
    }

    @Test
    void deletingALineLetsItsCodesGo() throws Exception {
        db.update("insert into CusMenus (CorpNo_,Code_) values (?,'FrmPartSecurity')", CORP);
        db.update("insert into partsecurity (CorpNo_,SecurityCode_,PartCode_,CWCode_,Status_) values"
                + " (?,'S1','P1','W1',1),(?,'S2','P2','W1',1)", CORP, CORP);
        String tbNo = transfer("P1", "P2");
        post(FORM + ".addSecurityCode", "checkBoxName", "S1`" + tbNo + "`1", "checkBoxName", "S2`" + tbNo + "`2");
        post(FORM + ".contentDeleteBody", "it", "1");
        assertEquals("删除成功！", message(FORM + ".modify"));
        assertEquals("|0", db.queryForObject("select concat(AHNo_,'|',AHIt_) from partsecurity where CorpNo_=? and"
                + " SecurityCode_='S1'", String.class, CORP));
        // S2 follows its line, which is renumbered from 2 to 1, so one transecurity row remains
        // with It_ 1.
        assertEquals(tbNo + "|1", db.queryForObject("select concat(AHNo_,'|',AHIt_) from partsecurity where CorpNo_=? and"
                + " SecurityCode_='S2'", String.class, CORP));
        assertEquals(1, count("select It_ from transecurity where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    /**
     * Builds a multipart body by hand: three plain fields, then the sheet as part file1, each part
     * opened by its boundary line with headers ended by a blank line.
     */
    private String importCodes(String tbNo, String code) throws Exception {
        String boundary = "----test";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (String[] field : new String[][] { { "importFile", "true" }, { "tbNo", tbNo }, { "it", "1" } })
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1]
                    + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"a.xlsx\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(excel(new String[] { "防伪码" }, new String[] { code }));
        // The CRLF before the closing boundary ends the file's bytes, and the trailing "--" marks
        // the last part.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // Posts with the test's session so the upload runs as the logged-in user.
        mvc.perform(MockMvcRequestBuilders.post(FORM + ".importSecurityCode").session(session)
                .contentType("multipart/form-data; boundary=" + boundary).content(body.toByteArray()));
        return message(FORM + ".securityCode");
    }

    private int exportRows(String url) throws Exception {
        MockHttpServletResponse file = mvc.perform(MockMvcRequestBuilders.get(url).session(session)).andReturn().getResponse();
        // The workbook is read from the response bytes; getPhysicalNumberOfRows counts the rows
        // that exist, header included.
        return org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.ByteArrayInputStream(file.getContentAsByteArray()))
                .getSheetAt(0).getPhysicalNumberOfRows();
    }

    @Test
    void lotsMoveWithAConfirmedTransfer() throws Exception {
        // P1 is set to track lots, and lot L1 holds 5 in W1 from document AB1.
        db.update("update PartInfo set UseLotNumber_=1 where CorpNo_=? and Code_='P1'", CORP);
        db.update("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,TBDate_,Type_,Num_,CWCode_,Final_) values"
                + " (?,'P1','L1','AB1',curdate(),0,5,'W1',1)", CORP);
        String tbNo = newTransfer("W1", "W2");
        assertTrue(page(FORM + ".importLotNo?tbNo=" + tbNo).contains("value=\"P1`L1`W1\""));
        // The chosen lot, given as part, lot and warehouse joined by backticks, becomes a line,
        // and opera carries the document number.
        post(FORM + ".importLotNo_AH", "opera", tbNo, "tbNos", "P1`L1`W1");
        assertTrue(saveData(tbNo, "{\"It_\":\"1\",\"Num_\":\"3\"}").contains("保存成功！"));
        assertEquals("单据已生效！", status(tbNo, 1));
        // Confirming takes 3 from AB1's lot and writes a W2 lot row of 3 for the transfer.
        assertEquals(3, db.queryForObject("select UsedNum_ from t_lotno_detail where CorpNo_=? and TBNo_='AB1'",
                Double.class, CORP));
        assertEquals(3, db.queryForObject("select Num_ from t_lotno_detail where CorpNo_=? and TBNo_=? and CWCode_='W2'",
                Double.class, CORP, tbNo));

        // back to draft the transfer holds no lots, as before; it takes effect again with the same figures
        assertEquals("单据已撤销！", status(tbNo, 0));
        assertEquals("单据已生效！", status(tbNo, 1));
        // After revoking and confirming again UsedNum_ is still 3, not 6, and the W2 row points
        // back to AB1 through SrcNo_.
        assertEquals(3, db.queryForObject("select UsedNum_ from t_lotno_detail where CorpNo_=? and TBNo_='AB1'",
                Double.class, CORP));
        assertEquals(3, db.queryForObject("select Num_ from t_lotno_detail where CorpNo_=? and TBNo_=? and SrcNo_='AB1'",
                Double.class, CORP, tbNo));
    }

    @Test
    void linesFromExcelAndTheirStockRead() throws Exception {
        String tbNo = transfer("P1");
        // The sheet adds a new P2 line of 4 with its remark, and adds 1 to the existing P1 line: 2
        // + 1 = 3.
        MockHttpServletResponse answer = upload(FORM + ".importExcel",
                excel(new String[] { "商品编号", "数量", "备注" }, new String[] { "P2", "4", "导入" }, new String[] { "P1", "1", "" }));
        assertEquals("TFrmTranAH.modify", answer.getRedirectedUrl());
        assertEquals("批次导入商品修改成功！", message(FORM + ".modify"));
        assertEquals(3, count("select Num_ from TranB3B where CorpNo_=? and TBNo_=? and PartCode_='P1'", CORP, tbNo));
        // The stock changes outside the document; updateStock copies the new 12 into the line's
        // Stock_.
        db.update("update StockNum set Stock_=12 where CorpNo_=? and PartCode_='P1' and CWCode_='W1'", CORP);
        post(FORM + ".updateStock");
        assertEquals("重取账面库存已完成！", message(FORM + ".modify"));
        assertEquals(12, count("select Stock_ from TranB3B where CorpNo_=? and TBNo_=? and PartCode_='P1'", CORP, tbNo));
    }

    @Test
    void productsOfTheSafetyStockAlarmGoIntoTheTransfer() throws Exception {
        String tbNo = transfer("P1");
        // A "code,num" entry sets its own quantity in place of num: P2 gets a line of 7, while
        // P1's 3 adds to its 2, giving 5.
        post(FORM + ".selectProduct", "products", "P2,7", "products", "P1,3", "num", "1");
        assertEquals(7, count("select Num_ from TranB3B where CorpNo_=? and TBNo_=? and PartCode_='P2'", CORP, tbNo));
        assertEquals(5, count("select Num_ from TranB3B where CorpNo_=? and TBNo_=? and PartCode_='P1'", CORP, tbNo));
    }

    @Test
    void signOffBeforeItTakesEffect() throws Exception {
        // With the workflow on for AH documents, confirming sends the document for sign-off.
        db.update("insert into TBOptions (CorpNo_,TB_,WorkFlowEnabled_,FlowUser_) values (?,'AH',1,'T9000101')", CORP);
        String tbNo = transfer("P1");
        assertEquals("单据已送签核！", status(tbNo, 1));
        assertTrue(page(FORM + ".showFlowRecord?TBNo=" + tbNo).contains("调拨单单号：" + tbNo));
        // Refusing without a remark redirects to the document with its flow step and asks for the
        // remark.
        assertEquals("TFrmTranAH.modify?tbNo=" + tbNo + "&flowIt=1",
                post(FORM + ".check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "0", "flowRemark", "").getRedirectedUrl());
        assertEquals("请输入拒签备注！", message(FORM + ".modify?tbNo=" + tbNo));
        // Agreeing confirms the document: Status_ 1 and 10 - 2 = 8 left in W1.
        post(FORM + ".check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "同意");
        assertEquals(1, count("select Status_ from TranB3H where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals(8, stock("P1", "W1"));
    }

    @Test
    void applicationsOfTheCloudWarehouse() throws Exception {
        // CW is linked to warehouse NCW of CSM_CORP, which holds 20 P1.
        db.update("insert into stockcwlist (CorpNo_,CWCode_,It_,RepairedCW_,IsCsm_) values (?,'CW',3,4,1)", CORP);
        db.update("insert into t_contrast_stockcw (corp_no_,cw_code_,net_corp_no_,net_cw_code_) values (?,'CW',?,'NCW')",
                CORP, CSM_CORP);
        db.update("insert into t_csm_access (corp_no_,csm_corp_no_,wh_code_,status_) values (?,?,'CW',2)", CORP, CSM_CORP);
        db.update("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,Stock_) values (?,?,'P1','NCW',20)", CSM_CORP, YM);

        // An inbound transfer into CW shows on searchIW with its 2 and the corporation's name.
        String in = newTransfer("W1", "CW");
        post(FORM + ".selectProduct", "products", "P1", "num", "2");
        assertEquals("单据已生效！", status(in, 1));
        String page = page(FORM + ".searchIW");
        assertTrue(row(page, "螺丝").contains("2|"), page);
        assertTrue(page.contains("测试公司"));
        // The print handler is posted with the parameters of the page's own link.
        assertEquals("FrmSendPrint", post(FORM + ".sendIWPrint", link(page, "TFrmTranAH.sendIWPrint")).getRedirectedUrl());
        assertEquals("单据已撤销！", status(in, 0));
        // After revoking, CSM_CORP holds no inbound application.
        assertEquals(0, count("select count(*) from inbound_apply_h where corp_no_=?", CSM_CORP));

        String out = newTransfer("CW", "W1");
        post(FORM + ".selectProduct", "products", "P1", "num", "21");
        // Stock out of CW is checked against the linked 20, so 21 is refused and 4 goes through;
        // the outbound page then shows 20 and 4.
        assertEquals("商品【P1】在【CW】中库存不足！", status(out, 1));
        saveData(out, "{\"It_\":\"1\",\"Num_\":\"4\"}");
        assertEquals("单据已生效！", status(out, 1));
        page = page(FORM + ".searchOW");
        assertTrue(row(page, "螺丝").contains("20|4|"));
        assertEquals("FrmSendPrint", post(FORM + ".sendOWPrint", link(page, "TFrmTranAH.sendOWPrint")).getRedirectedUrl());
    }

    @Test
    void customGridsPrintAndPdf() throws Exception {
        String tbNo = transfer("P1");
        // Each of the three grid setup pages must offer table customization.
        for (String grid : new String[] { "setExecuteCustomGrid", "setCustomerGrid", "setArrivalCustomerGrid" })
            assertTrue(page(FORM + "." + grid).contains("表格自定义"));
        MockHttpServletResponse pdf = mvc.perform(MockMvcRequestBuilders.get(FORM + ".exportPdf?type=A4&tbNo=" + tbNo)
                .session(session)).andReturn().getResponse();
        assertEquals("application/pdf", pdf.getContentType());
        String text = com.itextpdf.text.pdf.parser.PdfTextExtractor
                .getTextFromPage(new com.itextpdf.text.pdf.PdfReader(pdf.getContentAsByteArray()), 1);
        // The first page of the A4 PDF must show the product and the warehouse.
        assertTrue(text.contains("螺丝") && text.contains("W1"), text);
        String[] print = link(page(FORM + ".modify?tbNo=" + tbNo), "TFrmTranAH.sendPrint");
        assertEquals("FrmSendPrint", post(FORM + ".sendPrint", print).getRedirectedUrl());
        // With EnableReportSecurity on, printing an unconfirmed document is refused, and the
        // message shows on the edit page.
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'EnableReportSecurity','on')", CORP);
        post(FORM + ".sendPrint", print);
        assertEquals("当前单据未确认生效，不允许打印", message(FORM + ".modify?tbNo=" + tbNo));
        // The edit page's export holds the header and the single P1 line.
        assertEquals(2, export(page(FORM + ".modify?tbNo=" + tbNo)).getPhysicalNumberOfRows());
    }

}
