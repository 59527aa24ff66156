/*
 * Drives the other-issue form (其它出库单) through its web endpoints against the test database,
 * checking the messages, redirects and table rows each step leaves. Each test opens a fresh
 * document with newDocument and then keeps working on it. Later calls such as modify, deleteBody,
 * saveInspection or upload pass no document number, so they act on the document last opened in the
 * session. The tests cover confirm, undo and void with their stock effects, a refused confirm,
 * copying lines from receipts and from cloud-warehouse issues, lot numbers, barcode checks,
 * attachments, and the hand-off to inspection and printing.
 */
package site.obvoro.stock.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import site.obvoro.stock.OtherTranTestBase;

/** 其它出库单 (FrmTranBO) through its pages: its life, the stock it takes out, its sources, lots, scans and files. */
class FrmTranBOTest extends OtherTranTestBase {

    /**
     * Reads the whole response body as UTF-8, so the Chinese result messages compare correctly
     * with the literals in the assertions.
     */
    private String json(String url, String... params) throws Exception {
        return post(url, params).getContentAsString(StandardCharsets.UTF_8);
    }

    @Test
    void lifeOfAnIssue() throws Exception {
        String tbNo = newDocument("FrmTranBO");
        addProduct("FrmTranBO", "P1", 3);
        addProduct("FrmTranBO", "P2", 2);
        // The saved payload, not the earlier addProduct calls, decides the quantities confirmed:
        // P1's line holds 4, so P1 goes from 10 to 6 on confirm and back to 10 on undo.
        String data = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"WHCode_\":\"W1\"},\"body\":["
                + "{\"It_\":\"1\",\"PartCode_\":\"P1\",\"CWCode_\":\"W1\",\"Num_\":\"4\",\"OriUP_\":\"2\"},"
                + "{\"It_\":\"2\",\"PartCode_\":\"P2\",\"CWCode_\":\"W1\",\"Num_\":\"2\",\"OriUP_\":\"1\"}]}";
        String answer = json("/forms/FrmTranBO.saveData", "data", data);
        assertTrue(answer.contains("保存成功！"), answer);
        // updateStock answers with no message of its own; its result shows on the next modify
        // page, which is why the message is read from there.
        page("/forms/FrmTranBO.updateStock");
        assertEquals("已更新单身仓别库存数量", message(page("/forms/FrmTranBO.modify")));

        // status sends the wanted status code, 1 to confirm, 0 to undo and -1 to void, and returns
        // the page message that each assertion checks.
        assertEquals("单据生效成功！", status("FrmTranBO", tbNo, 1));
        assertEquals(6, stock("P1"));
        // P2 ends at -5 and the confirm still succeeds, so confirming this form does not stop
        // stock from going below zero.
        assertEquals(-5, stock("P2"));
        assertTrue(page("/forms/FrmTranBO").contains(tbNo));
        assertEquals("单据撤销成功！", status("FrmTranBO", tbNo, 0));
        assertEquals(10, stock("P1"));
        assertTrue(json("/forms/FrmTranBO.deleteBody", "it", "1").contains("删除成功！"));
        assertEquals("单据作废成功！", status("FrmTranBO", tbNo, -1));
    }

    @Test
    void clerkWithoutTheRightToConfirm() throws Exception {
        String tbNo = newDocument("FrmTranBO");
        addProduct("FrmTranBO", "P1", 1);
        // The user gets only the execute option on stock.tran.bo, so confirming is refused with
        // the missing-right message below.
        db.update("insert into UserRights (CorpNo_,UserCode_,Permission_,Option_) values (?,'T9000102','stock.tran.bo',"
                + "'execute')", CORP);
        // A new session drops the admin login, so the login that follows, and every later request,
        // runs as T9000102.
        session = new MockHttpSession();
        post("/login", "corpNo", CORP, "userCode", "T9000102");
        assertEquals("单据生效失败，原因：您没有其他出库单确认权限，不允许确认！", status("FrmTranBO", tbNo, 1));
    }

    @Test
    void fromReceipts() throws Exception {
        db.update("insert into supinfo (CorpNo_,Code_,ShortName_) values (?,'S1','供应商甲')", CORP);
        // Receipt AB1 is stored as final, with one line of 10 P1 at 2 from supplier S1;
        // searchABToBO shows the supplier by its short name.
        db.update("insert into TranA2H (CorpNo_,TB_,TBNo_,TBDate_,SupCode_,Final_) values (?,'AB','AB1',curdate(),'S1',1)", CORP);
        db.update("insert into TranA2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,CWCode_,Final_) values"
                + " (?,'AB1',1,'P1','螺丝','M8','个',10,2,'W1',1)", CORP);
        String tbNo = newDocument("FrmTranBO");
        assertTrue(row(page("/forms/FrmTranBO.searchABToBO"), "AB1").contains("供应商甲"));
        // Each products value is "document`line". The first append copies the 10 into the issue,
        // and a second append of the same line is refused as already present.
        assertTrue(json("/forms/FrmTranBO.ABAppendBody", "products", "AB1`1").contains("添加成功!"));
        assertEquals(10, count("select Num_ from TranC2B where CorpNo_=? and TBNo_=? and OrdNo_='AB1'", CORP, tbNo));
        String again = json("/forms/FrmTranBO.ABAppendBody", "products", "AB1`1");
        assertTrue(again.contains("已经存在"), again);
    }

    @Test
    void fromIssuesOfTheCloudWarehouse() throws Exception {
        // Cloud-warehouse issue BQ1 belongs to CSM_CORP and names this corporation as the
        // entrusting one, which is how importBQ of this corporation finds it.
        db.update("insert into t_csm_tran_h (corp_no_,tb_,tb_no_,tb_date_,entrust_corp_no_,status_) values"
                + " (?,'BQ','BQ1',curdate(),?,1)", CSM_CORP, CORP);
        db.update("insert into t_csm_tran_b (corp_no_,tb_no_,it_,part_code_,desc_,spec_,unit_,num_) values"
                + " (?,'BQ1',1,'P1','螺丝','M8','个',2)", CSM_CORP);
        String tbNo = newDocument("FrmTranBO");
        assertTrue(row(page("/forms/FrmTranBO.importBQ"), "BQ1").contains("螺丝"));
        assertTrue(json("/forms/FrmTranBO.bqAppendToBO", "products", "BQ1`1").contains("添加成功!"));
        assertEquals(2, count("select Num_ from TranC2B where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    @Test
    void lotNumbers() throws Exception {
        // P1 is switched to lot tracking, and lot L1 gets an inbound of 5 in W1 in both the detail
        // table and the total table.
        db.update("update PartInfo set UseLotNumber_=1 where CorpNo_=? and Code_='P1'", CORP);
        db.update("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,TBDate_,Type_,Num_,CWCode_,Final_) values"
                + " (?,'P1','L1','AO1',curdate(),0,5,'W1',1)", CORP);
        db.update("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_,FirstInNo_) values (?,'P1','L1',5,'AO1')", CORP);
        String tbNo = newDocument("FrmTranBO");
        assertTrue(row(page("/forms/FrmTranBO.importLotNo"), "L1").contains("5"));
        // tbNos carries "part`lot" and opera names the target issue; the result message appears on
        // the next importLotNo page.
        post("/forms/FrmTranBO.importLotNo_BO", "tbNos", "P1`L1", "opera", tbNo);
        assertEquals("已添加商品至单据 " + tbNo, message(page("/forms/FrmTranBO.importLotNo")));

        assertEquals("单据生效成功！", status("FrmTranBO", tbNo, 1));
        // After confirming, the lot's total shows 1 as taken out.
        assertEquals(1, count("select OutNum_ from t_lotno_total where CorpNo_=? and LotNo_='L1'", CORP));
        assertTrue(row(page("/forms/FrmTranBO.selectLotNo?tbNo=" + tbNo + "&status=1"), "螺丝").contains("L1"));
    }

    @Test
    void scanCheck() throws Exception {
        db.update("update PartInfo set Barcode_='690001' where CorpNo_=? and Code_='P1'", CORP);
        String tbNo = newDocument("FrmTranBO");
        addProduct("FrmTranBO", "P1", 2);
        // saveInspection redirects to the scan page of the current document; the modify page is
        // passed only as the assertion's failure text.
        assertEquals("FrmTranBO.scanCheck?TBNo_=" + tbNo, post("/forms/FrmTranBO.saveInspection").getRedirectedUrl(),
                page("/forms/FrmTranBO.modify"));
        // Scanning P1's barcode once records a checked quantity of 1 in inspection.
        post("/forms/FrmTranBO.scanCheck?TBNo_=" + tbNo, "barcode", "690001", "submit", "search");
        assertEquals(1, count("select CheckNum_ from inspection where CorpNo_=? and TBNo_=?", CORP, tbNo));
        String page = page("/forms/FrmTranBO.scanCheck?barcode=123&submit=search");
        assertEquals("当前销售单不存在商品 123", message(page));
        assertFalse(page.contains("getElementById('')"), page); // the page script runs on to the warning tone
    }

    @Test
    void attachedFiles() throws Exception {
        String tbNo = newDocument("FrmTranBO");
        // Opening uploadFile with tbNo and status first sets the document that the later upload
        // and deleteFile act on.
        page("/forms/FrmTranBO.uploadFile?tbNo=" + tbNo + "&status=0");
        upload("/forms/FrmTranBO.upload", "abc".getBytes());
        assertEquals(1, count("select count(*) from t_upload_file where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertTrue(page("/forms/FrmTranBO.modify").contains("夹带附档(1)"));
        // count is used here to read the upload's UID_, which deleteFile then takes to remove the
        // file.
        int uid = count("select UID_ from t_upload_file where CorpNo_=? and TBNo_=?", CORP, tbNo);
        page("/forms/FrmTranBO.deleteFile?uid=" + uid);
        assertEquals("附档已删除！", message(page("/forms/FrmTranBO.uploadFile")));
    }

    @Test
    void sendForInspectionAndPrint() throws Exception {
        String tbNo = newDocument("FrmTranBO");
        // submission redirects to the quality-check form with the source form and number in the
        // query; the issue has no sign-off steps, so no flow record is shown.
        assertEquals("FrmTranQC.appendHead?srcForm=FrmTranBO&srcNo=" + tbNo,
                post("/forms/FrmTranBO.submission", "tbNo", tbNo).getRedirectedUrl());
        assertEquals("FrmSendPrint", post("/forms/FrmTranBO.sendPrint", "tbNo", tbNo, "status", "0").getRedirectedUrl());
        assertEquals("暂无签核记录", message(page("/forms/FrmTranBO.showFlowRecord?TBNo=" + tbNo)));
    }

}
