/*
 * Runs 其它入库单 through its pages using helpers from OtherTranTestBase, checking head and line rows,
 * stock, lot and box tables, and page messages. A test makes a document with newDocument, fills it
 * with addProduct, then confirms, undoes or voids it through status, whose return is the message
 * shown. Undoing brings P1 back to 10, so the stock figures here start from 10 P1.
 */
package site.obvoro.stock.ao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import site.obvoro.stock.OtherTranTestBase;

/** 其它入库单 (FrmTranAO) through its pages: its life, the stock it brings in, its box lines and imports. */
class FrmTranAOTest extends OtherTranTestBase {

    /**
     * Decodes the answer as UTF-8 so the Chinese messages compare correctly, whatever encoding the
     * mock response would otherwise use.
     */
    private String json(String url, String... params) throws Exception {
        return post(url, params).getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void lifeOfAReceipt() throws Exception {
        String tbNo = newDocument("FrmTranAO");
        addProduct("FrmTranAO", "P1", 3);
        addProduct("FrmTranAO", "P2", 2);
        String page = page("/forms/FrmTranAO.modify");
        assertEquals("已添加商品至单据 " + tbNo, message(page));
        assertTrue(row(page, "螺母 M6").contains("个"));

        String data = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"WHCode_\":\"W1\",\"Remark_\":\"盘盈\"},\"body\":["
                + "{\"It_\":\"1\",\"PartCode_\":\"P1\",\"CWCode_\":\"W1\",\"Num_\":\"4\",\"OriUP_\":\"2\",\"DefaultCW_\":\"A-01\"},"
                + "{\"It_\":\"2\",\"PartCode_\":\"P2\",\"CWCode_\":\"W1\",\"Num_\":\"2\",\"OriUP_\":\"1\"}]}";
        assertTrue(json("/forms/FrmTranAO.saveData", "data", data).contains("保存成功！"));
        assertEquals(10, count("select TOriAmount_ from TranC2H where CorpNo_=? and TBNo_=?", CORP, tbNo));

        // Confirming brings P1 from 10 to 14 and P2 from -3 to -1; a second confirm is refused,
        // and undoing returns P1 to 10.
        assertEquals("单据生效成功！", status("FrmTranAO", tbNo, 1));
        assertEquals(14, stock("P1"));
        assertEquals(-1, stock("P2"));
        assertEquals("单据生效失败，原因：不可以重复确认单据！", status("FrmTranAO", tbNo, 1));
        assertEquals("单据撤销成功！", status("FrmTranAO", tbNo, 0));
        assertEquals(10, stock("P1"));

        // Once undone, a line can be deleted again; the void then sets Status_ to -1.
        assertTrue(json("/forms/FrmTranAO.deleteBody", "it", "2").contains("删除成功！"));
        assertEquals(1, count("select count(*) from TranC2B where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals("单据作废成功！", status("FrmTranAO", tbNo, -1));
        assertEquals(-1, count("select Status_ from TranC2H where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    @Test
    void searchAndExport() throws Exception {
        String tbNo = newDocument("FrmTranAO");
        addProduct("FrmTranAO", "P1", 3);
        String page = page("/forms/FrmTranAO");
        assertTrue(row(page, tbNo).contains("仓储部"));
        Sheet sheet = export(page);
        // Finds the column headed PartCode_ in the exported sheet rather than relying on its
        // position; it fails once it runs past the header row's cells.
        int col = 0;
        while (!"PartCode_".equals(sheet.getRow(0).getCell(col).getStringCellValue()))
            col++;
        assertEquals("P1", sheet.getRow(1).getCell(col).getStringCellValue());
    }

    @Test
    void refusals() throws Exception {
        String tbNo = newDocument("FrmTranAO");
        // An empty document cannot be confirmed, and a head without WHCode_ cannot be saved.
        assertEquals("单据生效失败，原因：单身记录为空，不允许确认单据！", status("FrmTranAO", tbNo, 1));
        String data = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"WHCode_\":\"\"},\"body\":[]}";
        assertTrue(json("/forms/FrmTranAO.saveData", "data", data).contains("仓别不允许为空！"));
    }

    @Test
    void boxLinesOfALot() throws Exception {
        // With BoxNum_ 2, adding 5 P1 gives three box rows of 2, 2 and 1.
        db.update("update PartInfo set UseLotNumber_=1,BoxNum_=2 where CorpNo_=? and Code_='P1'", CORP);
        String tbNo = newDocument("FrmTranAO");
        addProduct("FrmTranAO", "P1", 5);
        db.update("update TranC2H set ManageNo_='L' where CorpNo_=? and TBNo_=?", CORP, tbNo);
        String page = page("/forms/FrmTranAO.prodayDetail?tbNo=" + tbNo + "&status=0");
        assertEquals(3, count("select count(*) from t_proday_detail where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertTrue(page.contains("L002"), page);
        int uid = count("select min(UID_) from t_proday_detail where CorpNo_=? and TBNo_=?", CORP, tbNo);

        // the inputs of the box's row, as updateData (js/common.js) posts a row typed in
        Matcher tr = Pattern.compile("<tr id=\"tr\\d+_0\">((?:(?!</tr>).)*?value=\"" + uid + "`.*?)</tr>").matcher(page);
        assertTrue(tr.find(), page);
        Map<String, String> row = new HashMap<>();
        for (String[] input : inputs(tr.group(1)))
            row.put(input[0], input[1]);
        // Changing that box from 2 to 3 makes the line total 3 + 2 + 1 = 6.
        row.put("LotNo_", "L100");
        row.put("Num_", "3");
        row.put("RC_", "5");
        String data = new Gson().toJson(Map.of("body", List.of(row)));
        assertTrue(json("/forms/FrmTranAO.saveProdayDetail", "data", data).contains("保存成功"));
        assertEquals(6, count("select Num_ from TranC2B where CorpNo_=? and TBNo_=?", CORP, tbNo));
        // Copying the box adds a fourth row; deleting by uid is followed through its redirect to
        // read 删除成功！.
        page("/forms/FrmTranAO.copyDetailItem?uid=" + uid);
        assertEquals(4, count("select count(*) from t_proday_detail where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals("删除成功！", message(pageAfter("/forms/FrmTranAO.deleteDetailItem?uid=" + uid)));
        assertTrue(page("/forms/FrmTranAO.setExecuteProdayDetail").contains("表格自定义"));

        // Confirming enters 6 into the lot named by the document number.
        assertEquals("单据生效成功！", status("FrmTranAO", tbNo, 1));
        assertEquals(6, count("select InNum_ from t_lotno_total where CorpNo_=? and PartCode_='P1' and LotNo_=?", CORP, tbNo));
    }

    /** The page its redirect leads to. */
    private String pageAfter(String url) throws Exception {
        // The redirect target has no /forms/ prefix, so it is added before the page is loaded.
        return page("/forms/" + mvc.perform(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get(url)
                .session(session)).andReturn().getResponse().getRedirectedUrl());
    }

    @Test
    void receiptsOfTheCloudWarehouse() throws Exception {
        // AQ1 is a cloud warehouse document of CSM_CORP, entrusted by CORP, at status 1, with one
        // line of 6 P2.
        db.update("insert into t_csm_tran_h (corp_no_,tb_,tb_no_,tb_date_,entrust_corp_no_,status_) values"
                + " (?,'AQ','AQ1',curdate(),?,1)", CSM_CORP, CORP);
        db.update("insert into t_csm_tran_b (corp_no_,tb_no_,it_,part_code_,desc_,spec_,unit_,num_) values"
                + " (?,'AQ1',1,'P2','螺母','M6','个',6)", CSM_CORP);
        String tbNo = newDocument("FrmTranAO");
        assertTrue(row(page("/forms/FrmTranAO.importAQ"), "AQ1").contains("云仓公司"));
        // Importing line AQ1`1 adds a P2 line of 6; importing the same line again is refused,
        // naming the receiving document.
        assertTrue(json("/forms/FrmTranAO.aqAppendToAO", "products", "AQ1`1").contains("添加成功!"));
        assertEquals(6, count("select Num_ from TranC2B where CorpNo_=? and TBNo_=? and PartCode_='P2'", CORP, tbNo));
        assertTrue(json("/forms/FrmTranAO.aqAppendToAO", "products", "AQ1`1").contains("已导入单据 " + tbNo));
    }

    @Test
    void accountingWaitsForTheSignOff() throws Exception {
        // With the AO workflow on and T9000101 as sign-off user, confirming writes no accounting
        // source row; the agreeing check writes it.
        db.update("insert into TBOptions (CorpNo_,TB_,WorkFlowEnabled_,FlowUser_) values (?,'AO',1,'T9000101')", CORP);
        String tbNo = newDocument("FrmTranAO");
        addProduct("FrmTranAO", "P1", 3);
        post("/forms/FrmTranAO.modify?tbNo=" + tbNo, "TBNo_", tbNo, "status", "1");
        assertEquals(0, count("select count(*) from t_ac_source_data where corp_no_=? and tb_no_=?", CORP, tbNo));
        post("/forms/FrmTranAO.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "");
        assertEquals(1, count("select count(*) from t_ac_source_data where corp_no_=? and tb_no_=?", CORP, tbNo));
    }

    @Test
    void signOffThenPrint() throws Exception {
        db.update("insert into TBOptions (CorpNo_,TB_,WorkFlowEnabled_,FlowUser_,AllowDraftPrint_) values"
                + " (?,'AO',1,'T9000101',0)", CORP);
        String tbNo = newDocument("FrmTranAO");
        addProduct("FrmTranAO", "P1", 3);
        // With AllowDraftPrint_ 0, a print of the unconfirmed document is sent back to modify with
        // a refusal.
        assertEquals("FrmTranAO.modify?tbNo=" + tbNo, post("/forms/FrmTranAO.sendPrint", "tbNo", tbNo, "status",
                "0").getRedirectedUrl());
        assertEquals("当前单据未确认生效，不允许打印", message(page("/forms/FrmTranAO.modify?tbNo=" + tbNo)));

        // Under the workflow, confirming leaves Status_ 2, shown as 待签核. The sign-off then brings
        // P1 from 10 to 13, and printing is allowed.
        post("/forms/FrmTranAO.modify?tbNo=" + tbNo, "TBNo_", tbNo, "status", "1");
        assertEquals(2, count("select Status_ from TranC2H where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertTrue(page("/forms/FrmTranAO.showFlowRecord?TBNo=" + tbNo).contains("待签核"));
        post("/forms/FrmTranAO.check", "flowTBNo", tbNo, "flowIt", "1", "isAgree", "1", "flowRemark", "");
        assertEquals(13, stock("P1"));
        assertEquals("FrmSendPrint", post("/forms/FrmTranAO.sendPrint", "tbNo", tbNo, "status", "1",
                "printClassName", "TRptTranAO").getRedirectedUrl());
    }

}
