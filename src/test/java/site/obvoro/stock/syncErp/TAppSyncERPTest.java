/*
 * Checks the queue of documents waiting for the ERP. confirmed() hands a stock-count document to
 * SyncERP.upload as a service would. TAppSyncERP.download gives the ERP the next waiting record,
 * updateStatus closes it, and TAppSyncERPStatus lists and changes the queue. Other tests cover the
 * ERP writing its numbers and billed amounts back and reading stock per warehouse.
 */
package site.obvoro.stock.syncErp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.WebSession;
import site.obvoro.common.stock.bo.SyncERP;

/** The ERP's own service (TAppSyncERP) and the list of what waits for it (TAppSyncERPStatus). */
class TAppSyncERPTest extends SyncErpTestBase {

    /** A document confirmed in this program, as its service hands it to SyncERP. */
    private void confirmed(String tbNo, boolean fromErp) {
        // The handle carries a session of user T9000101 named 管理员, which the queue listing later
        // shows as AppName_.
        Handle handle = new Handle();
        handle.setSession(new WebSession(CORP, "T9000101", "管理员", ""));
        DataSet dataIn = new DataSet();
        if (fromErp)
            dataIn.head().setValue("SyncERPToVine", true);
        DataSet doc = new DataSet();
        doc.head().setValue("TBNo_", tbNo).setValue("WHCode_", "W1");
        doc.append().setValue("PartCode_", "P1").setValue("Num_", 3);
        new SyncERP(handle).upload(dataIn, "TranAE", doc);
    }

    @Test
    void downloadsWhatWaitsAndMarksItDone() throws Exception {
        confirmed("AE0001", false);
        confirmed("AE0002", true);
        // This TranC2H head lets updateStatus write the ERP number E-77 back as ManageNo_.
        db.update("insert into TranC2H (CorpNo_,TB_,TBNo_) values (?,'AE','AE0001')", CORP);

        Map<String, Object> answer = call("TAppSyncERP.download", rec());
        Map<String, Object> head = head(answer);
        assertEquals("AE0001", head.get("TBNo_"));
        assertEquals("TranAE", head.get("_SyncProject_"));
        assertEquals(CORP, head.get("_SyncCorpNo_"));
        assertEquals("erp", head.get("_SyncOriginal_"));
        assertEquals("P1", body(answer).get(0).get("PartCode_"));
        assertEquals(1, count("select count(*) from SyncERP where CorpNo_=?", CORP));

        // The UID from download identifies the queue record. Status 1 closes it, after which
        // nothing waits, a second change is refused, and status 0 is not accepted.
        Object uid = head.get("_SyncUID_");
        Map<String, Object> done = rec("UID_", uid, "Status_", 1, "Remark_", "ok", "CorpNo_", CORP, "VineTBNo_",
                "AE0001", "ERPTBNo_", "E-77");
        assertEquals(true, call("TAppSyncERP.updateStatus", done).get("result"));
        assertEquals("E-77", text("select ManageNo_ from TranC2H where CorpNo_=?", CORP));
        assertEquals("没有需要同步的数据！", call("TAppSyncERP.download", rec()).get("message"));
        assertEquals("UID(" + uid + ")状态已被变更，不允许再做修改！", call("TAppSyncERP.updateStatus", done).get("message"));
        assertEquals("UID(" + uid + ")状态不允许被变更为 0",
                call("TAppSyncERP.updateStatus", rec("UID_", uid, "Status_", 0, "CorpNo_", CORP)).get("message"));
    }

    @Test
    void nothingWaitsWhenSynchronisationIsOff() throws Exception {
        // With EnableSyncERP emptied, upload queues nothing.
        db.update("update VineOptions set Value_='' where CorpNo_=? and Code_='EnableSyncERP'", CORP);
        confirmed("AE0001", false);
        assertEquals(0, count("select count(*) from SyncERP where CorpNo_=?", CORP));
    }

    @Test
    void listsAndChangesTheWaitingRecords() throws Exception {
        confirmed("AE0001", false);
        Map<String, Object> row = body(call("TAppSyncERPStatus.download", rec("Status_", 0, "TBNo_", "AE0001"))).get(0);
        assertEquals("管理员", row.get("AppName_"));
        assertEquals(43, row.get("ShortDataIn_").toString().length());
        // modify sets the record's Status_ directly; an empty UID_ is refused.
        assertEquals(true, call("TAppSyncERPStatus.modify", rec("UID_", row.get("UID_"), "Status_", 2)).get("result"));
        assertEquals(2, count("select Status_ from SyncERP where CorpNo_=?", CORP));
        assertEquals("参数传递错误", call("TAppSyncERPStatus.modify", rec("UID_", "")).get("message"));
    }

    @Test
    void answersTheStockOfAWarehouseOrOfAll() throws Exception {
        // W1 holds 10 of P1 and all warehouses together hold 15; asking for TOTAL answers one row
        // labelled TOTAL with the sum.
        assertEquals(10, ((Number) body(call("TAppSyncERP.getPartStock", rec("CWCode_", "W1", "PartCode_", "P1")))
                .get(0).get("Stock_")).intValue());
        Map<String, Object> total = body(call("TAppSyncERP.getPartStock", rec("CWCode_", "TOTAL", "PartCode_", "P1")))
                .get(0);
        assertEquals("TOTAL", total.get("CWCode_"));
        assertEquals(15, ((Number) total.get("Stock_")).intValue());
    }

    @Test
    void writesTheErpNumberOntoTheDocument() throws Exception {
        db.update("insert into OrdH (CorpNo_,TB_,TBNo_) values (?,'OD','OD0001')", CORP);
        // The ERP number lands on the OrdH head as ManageNo_; an empty local number is refused.
        assertEquals(true, call("TAppSyncERP.updateManageNo", rec("VineTBNo_", "OD0001", "ERPTBNo_", "SO-1",
                "CorpNo_", CORP)).get("result"));
        assertEquals("SO-1", text("select ManageNo_ from OrdH where CorpNo_=?", CORP));
        assertEquals("地藤单号不允许为空！",
                call("TAppSyncERP.updateManageNo", rec("VineTBNo_", "", "ERPTBNo_", "SO-1", "CorpNo_", CORP))
                        .get("message"));
    }

    @Test
    void offsetsTheStatementLineTheErpBilled() throws Exception {
        db.update("insert into CRBillB (CorpNo_,TBNo_,It_,SrcNo_,Amount_,Final_) values (?,'CR1',1,'BC1',100,1),"
                + "(?,'CR1',2,'BC2',100,1)", CORP, CORP);
        // Both statement lines hold 100. Billing all 100 of BC1 sets its ARStatus_ to 1, while 40
        // of BC2 records the amount and leaves ARStatus_ 0.
        assertEquals(true, call("TAppSyncERP.updateBillAmount", rec("TBNo_", "BC1", "BillAmount_", 100)).get("result"));
        assertEquals(true, call("TAppSyncERP.updateBillAmount", rec("TBNo_", "BC2", "BillAmount_", 40)).get("result"));
        assertEquals("1,100.0000;0,40.0000", text("select group_concat(concat(ARStatus_,',',BillAmount_) order by It_"
                + " separator ';') from CRBillB where CorpNo_=?", CORP));
        // A number with no statement line, or no number at all, is refused with a message.
        assertEquals("单号 BC9 不存在对账单", call("TAppSyncERP.updateBillAmount", rec("TBNo_", "BC9")).get("message"));
        assertEquals("单号不允许为空！", call("TAppSyncERP.updateBillAmount", rec("TBNo_", "")).get("message"));
    }

}
