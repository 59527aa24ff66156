/*
 * Checks the services by which the ERP pushes stock rows and reads and marks documents here. They
 * run against a product P3 and two TranC2H heads seeded before each test, and each call names the
 * table it works on in Table_.
 */
package site.obvoro.stock.syncErp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The ERP reads and marks this program's documents and stock (TAppSynchroPartStock). */
class TAppSynchroPartStockTest extends SyncErpTestBase {

    @BeforeEach
    void documents() {
        db.update("insert into PartInfo (CorpNo_,Code_,Desc_,UPControl_) values (?,'P3','垫片',2)", CORP);
        // AE1 carries ERPControl_ 3 and AO1 carries ERPControl_ 1, and the reads below tell them
        // apart by it.
        db.update("insert into TranC2H (CorpNo_,TB_,TBNo_,ERPControl_) values (?,'AE','AE1',3),(?,'AO','AO1',1)",
                CORP, CORP);
    }

    @Test
    void addsTheStockRowsOfTheProductsAndCountsThem() throws Exception {
        // synchro adds a PartStock row for each known product, taking P3's UPControl_ 2, and
        // answers each unknown code in the body with its Error_.
        Map<String, Object> answer = call("TAppSynchroPartStock.synchro", rec(),
                List.of(rec("PartCode_", "P3", "CurStock_", 9), rec("PartCode_", "P8")));
        assertEquals("P8,系统中没有登记此商品编号，无法更新！", body(answer).get(0).get("PartCode_") + ","
                + body(answer).get(0).get("Error_"));
        assertEquals(2, count("select UPControl_ from PartStock where CorpNo_=? and Code_='P3'", CORP));
        assertEquals(3, body(call("TAppSynchroPartStock.GetVinePartNum", rec())).get(0).get("VinePartNum_"));
    }

    @Test
    void readsTheDocuments() throws Exception {
        // SynchroTBNo answers the head of a number, and AllReadFromERP the heads matching
        // ERPControl_Read. SynchroTB finds only AE1 of the two, and CheckTranDetail answers the
        // detail of AO1. Empty table names or numbers are refused.
        assertEquals("AE1", body(call("TAppSynchroPartStock.SynchroTBNo", rec("Table_", "TranC2H", "TBNo_", "AE1")))
                .get(0).get("TBNo_"));
        assertEquals("单号 AE9 不存在！",
                call("TAppSynchroPartStock.SynchroTBNo", rec("Table_", "TranC2H", "TBNo_", "AE9")).get("message"));
        assertEquals(1, body(call("TAppSynchroPartStock.AllReadFromERP", rec("Table_", "TranC2H", "ERPControl_Read", 1)))
                .size());
        assertEquals("错误的调用方式：表名不允许为空", call("TAppSynchroPartStock.AllReadFromERP", rec("Table_", "")).get("message"));
        assertEquals("AE", head(call("TAppSynchroPartStock.SynchroTB", rec("Table_", "TranC2H", "TBNo_", "AE1"))).get("TB_"));
        assertEquals("没有找到同步单号，请确认！",
                call("TAppSynchroPartStock.SynchroTB", rec("Table_", "TranC2H", "TBNo_", "AO1")).get("message"));
        assertEquals(1, body(call("TAppSynchroPartStock.CheckTranDetail", rec("Table_", "TranC2H", "TBNo_", "AO1"))).size());
        assertEquals("单号不允许为空，请确认！",
                call("TAppSynchroPartStock.CheckTranDetail", rec("Table_", "TranC2H", "TBNo_", "")).get("message"));
    }

    @Test
    void marksTheDocuments() throws Exception {
        // Update_ManageNo and Update_ERPControl each write one column of the named head; an
        // unknown number is refused.
        call("TAppSynchroPartStock.Update_ManageNo", rec("Table_", "TranC2H", "TBNo_", "AO1", "ERPTBNo_", "IN-5"));
        call("TAppSynchroPartStock.Update_ERPControl", rec("Table_", "TranC2H", "TBNo_", "AO1", "ERPControl_", 4));
        assertEquals("IN-5,4", text("select concat_ws(',',ManageNo_,ERPControl_) from TranC2H where CorpNo_=?"
                + " and TBNo_='AO1'", CORP));
        assertEquals("传入的单号不存在，请确认！", call("TAppSynchroPartStock.Update_ERPControl",
                rec("Table_", "TranC2H", "TBNo_", "AO9", "ERPControl_", 4)).get("message"));
    }

}
