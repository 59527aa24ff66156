/*
 * Runs 杂项领料单 for department D01 out of W1 through its pages, plus one direct local call of the
 * status service, and checks messages, W1 stock, lines and lot tables. newRequisition makes and
 * opens a document, so later posts that name no number act on it. The status helper posts a new
 * Status_ and returns the message the page shows.
 */
package site.obvoro.stock.bi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.WebSession;
import site.obvoro.common.stock.StockServices;
import site.obvoro.stock.StockTestBase;

/** 杂项领料单 through its screen: a requisition of department D01 out of W1. */
class FrmTranBITest extends StockTestBase {
    private static final String FORM = "/forms/FrmTranBI";

    @BeforeEach
    void data() {
        db.update("insert into Dept (CorpNo_,Code_,Name_) values (?,'D01','生产部')", CORP);
        // DefaultCWCode W1 is what the warehouse field of a new head shows.
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'DefaultCWCode','W1')", CORP);
    }

    /** A new requisition (from the department page), its number. */
    private String newRequisition() throws Exception {
        assertEquals("SelectDeptInfo", post(FORM + ".appendStep1").getRedirectedUrl());
        String url = post(FORM + ".appendHead", "deptCode", "D01").getRedirectedUrl();
        assertTrue(url.startsWith("FrmTranBI.modify?tbNo=BI"), url);
        page("/forms/" + url);
        // The number follows the first '=' of the redirect, the one after tbNo. Loading modify
        // first makes this the current document.
        return url.substring(url.indexOf('=') + 1);
    }

    private String status(String tbNo, String status) throws Exception {
        String page = post(FORM + ".modify?tbNo=" + tbNo, "TBNo_", tbNo, "status", status).getContentAsString();
        // The dot-all regex keeps only the message div's text; a page without that div comes back
        // whole and so fails the comparison.
        return page.replaceAll("(?s).*<div id=\"message\" class=\"message\">([^<]*)<.*", "$1");
    }

    private double stock(String partCode) {
        // Stock_ in W1 with no month filter; queryForObject needs exactly one matching row.
        return db.queryForObject("select Stock_ from StockNum where CorpNo_=? and PartCode_=? and CWCode_='W1'",
                Double.class, CORP, partCode);
    }

    @Test
    void searchesAndMakesARequisition() throws Exception {
        String tbNo = newRequisition();
        String list = page(FORM + "?submit=1&TBNo_=BI*&Status_=-2&MaxRecord_=500");
        assertTrue(row(list, tbNo).contains("生产部"), list);
        assertTrue(page(FORM + ".modify?tbNo=" + tbNo).contains("value=\"W1\""));
    }

    @Test
    void linesAreAddedSavedDeletedConfirmedAndUndone() throws Exception {
        String tbNo = newRequisition();
        assertEquals("FrmTranBI.modify", post(FORM + ".selectProduct", "products", "P1", "products", "P2", "num", "2")
                .getRedirectedUrl());
        String data = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"WHCode_\":\"W1\",\"Remark_\":\"领用\"},\"body\":["
                + "{\"It_\":\"1\",\"Num_\":\"3\",\"Remark_\":\"左线\"},{\"It_\":\"2\",\"Num_\":\"2\"}]}";
        assertTrue(post(FORM + ".saveData", "data", data).getContentAsString().contains("保存成功！"));
        assertTrue(page(FORM + ".deleteBody?it=2").contains("删除成功！"));
        assertEquals(3, count("select Num_ from TranC2B where CorpNo_=? and TBNo_=? and PartCode_='P1'", CORP, tbNo));
        assertTrue(!page(FORM + ".modify").contains("螺母"));

        assertEquals("单据生效成功！", status(tbNo, "1"));
        assertEquals(7, stock("P1"));
        assertEquals("单据生效失败，原因：不可以重复确认单据！", status(tbNo, "1"));
        assertEquals("单据撤销成功！", status(tbNo, "0"));
        assertEquals(10, stock("P1"));
        assertEquals("FrmSendPrint", post(FORM + ".sendPrint", "tbNo", tbNo, "service", "SvrTranBI.download", "key", "k",
                "class", "TExportTranBI", "printClassName", "TExportTranBI").getRedirectedUrl());
    }

    @Test
    void aVoidedRequisitionIsNotSavedAgain() throws Exception {
        String tbNo = newRequisition();
        post(FORM + ".selectProduct", "products", "P1", "num", "2");
        page(FORM + ".modify");
        assertEquals("单据作废成功！", status(tbNo, "-1"));
        String data = "{\"head\":{\"TBNo_\":\"" + tbNo + "\",\"WHCode_\":\"W1\"},\"body\":[{\"It_\":\"1\",\"Num_\":\"5\"}]}";
        assertTrue(post(FORM + ".saveData", "data", data).getContentAsString().contains("已作废的单据不可以进行修改保存！"));
        assertEquals(2, count("select Num_ from TranC2B where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    @Test
    void copiesTheLinesOfAMaterialRequirement() throws Exception {
        // ML1 is a confirmed requirement of D01: P1 needs 6 with 1 taken, and P2 needs 4 with all
        // 4 taken.
        db.update("insert into TranC2H (CorpNo_,TB_,TBNo_,TBDate_,DeptCode_,WHCode_,Status_,Final_) values"
                + " (?,'ML','ML1',curdate(),'D01','W1',1,1)", CORP);
        db.update("insert into TranC2B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,CWCode_,Num_,TakeNum_) values"
                + " (?,'ML1',1,'P1','螺丝','M8','个','W1',6,1),(?,'ML1',2,'P2','螺母','M6','个','W1',4,4)", CORP, CORP);
        String tbNo = newRequisition();
        String list = page(FORM + ".selectMLToBI?deptCode=D01&submit=1&TBNo_=ML*&MaxRecord_=500");
        // The picker row shows 6, 1 and 5 for P1 (need, taken, remaining), and P2, fully taken, is
        // not offered.
        assertTrue(row(list, "ML1").contains("|6|1|5|") && !list.contains("螺母"), list);
        // the answer is the JSON alone, as the page script reads it
        assertEquals("添加成功！", JsonParser.parseString(post(FORM + ".copyMLToBI", "products", "ML1`1").getContentAsString())
                .getAsJsonObject().get("msg").getAsString());
        // Copying the same requirement line a second time is refused.
        assertTrue(post(FORM + ".copyMLToBI", "products", "ML1`1").getContentAsString().contains("需求单号ML1 序 1 已存在！"));

        assertEquals("单据生效成功！", status(tbNo, "1"));
        assertEquals(5, stock("P1"));
        assertEquals(6, count("select TakeNum_ from TranC2B where CorpNo_=? and TBNo_='ML1' and It_=1", CORP));
    }

    @Test
    void takesLotsChosenOnTheLotPage() throws Exception {
        // P1 uses lots; L1 holds 8 P1 in W1, first entered by AB1.
        db.update("update PartInfo set UseLotNumber_=1 where CorpNo_=? and Code_='P1'", CORP);
        db.update("insert into t_lotno_detail (CorpNo_,PartCode_,LotNo_,TBNo_,TBDate_,Type_,Num_,CWCode_,Final_) values"
                + " (?,'P1','L1','AB1',curdate(),0,8,'W1',1)", CORP);
        db.update("insert into t_lotno_total (CorpNo_,PartCode_,LotNo_,InNum_,FirstInNo_) values (?,'P1','L1',8,'AB1')", CORP);
        String tbNo = newRequisition();
        post(FORM + ".selectProduct", "products", "P1", "num", "3");
        page(FORM + ".modify");
        // A lot-managed line without a lot cannot be confirmed.
        assertEquals("单据生效失败，原因：商品 螺丝,M8 已启用批号管理，批号不允许为空！", status(tbNo, "1"));

        String lots = page(FORM + ".selectLotNo?tbNo=" + tbNo + "&status=0");
        assertTrue(row(lots, "P1").contains("L1（8）"), lots);
        assertEquals("FrmTranBI.modify?tbNo=" + tbNo, post(FORM + ".selectLotNo?tbNo=" + tbNo + "&status=0", "It_", "1",
                "LotNo_", "L1", "opera", "1").getRedirectedUrl());
        assertEquals(3, count("select OutNum_ from t_lotno_total where CorpNo_=? and LotNo_='L1'", CORP));
        assertEquals(3, count("select UsedNum_ from t_lotno_detail where CorpNo_=? and TBNo_='AB1'", CORP));
    }

    @Test
    void refusesAnEmptyRequisitionAndAUserWithoutTheRight() throws Exception {
        String tbNo = newRequisition();
        assertEquals("单据生效失败，原因：单身记录为空，不允许确认单据！", status(tbNo, "1"));
        // A Handle carrying T9000102's session calls update_status locally and gets the
        // missing-right message.
        Handle clerk = new Handle();
        clerk.setSession(new WebSession(CORP, "T9000102", "张三", ""));
        assertEquals("您没有杂项领料单生效权限，不允许生效！", StockServices.SvrTranBI.update_status
                .callLocal(clerk, DataRow.of("TBNo_", tbNo, "Status_", 1)).message());
        // The void succeeds for the logged-in user, and a second void is refused.
        assertEquals("单据作废成功！", status(tbNo, "-1"));
        assertEquals("单据作废失败，原因：不可以重复作废单据！", status(tbNo, "-1"));
    }

}
