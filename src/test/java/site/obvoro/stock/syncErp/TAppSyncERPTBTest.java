/*
 * Checks the services through which the ERP creates, cancels, voids, locks and looks up documents
 * here, asserting both the answer and the rows written. partners() seeds a customer and a supplier
 * whose ERP codes (E1, V1) the services resolve to local codes (C1, S1). It also seeds the
 * currency, bank, department and warehouse defaults those documents copy. Each test takes the
 * local number from the answer head's VineTBNo_ and queries the written tables with it; refusals
 * are checked through the message text.
 */
package site.obvoro.stock.syncErp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/** Documents the ERP writes into this program (TAppSyncERPTB). */
class TAppSyncERPTBTest extends SyncErpTestBase {

    @BeforeEach
    void partners() {
        db.update("insert into cusinfo (CorpNo_,Code_,ShortName_,ERPCode_,SalesCode_,Currency_) values"
                + " (?,'C1','甲公司','E1','T9000101','USD')", CORP);
        db.update("insert into supinfo (CorpNo_,Code_,ShortName_,ERPCode_,SupAccountNo_) values (?,'S1','乙厂','V1','62001')",
                CORP);
        // The rate 7.1 reappears as ExRate_ 7.100000 on the sales order, D01 becomes its
        // DeptCode_, and BelongCorp_ 'T' becomes its CostCorpNo_.
        db.update("insert into currencyh (CorpNo_,Code_,NewRate_) values (?,'USD',7.1)", CORP);
        db.update("insert into scmbank (CorpNo_,Name_,Remark_) values (?,'工商银行','6222')", CORP);
        db.update("insert into TBOptions (CorpNo_,TB_,DeptCode_) values (?,'OD','D01')", CORP);
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'DefaultCWCode','W1')", CORP);
        db.update("update UserInfo set BelongCorp_='T' where CorpNo_=? and Code_='T9000101'", CORP);
        // The Redis keys named by the payment and receipt ERP numbers are cleared, because a key
        // still held makes a create refuse that number as unfinished (see
        // createsAndVoidsAPayment).
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del("T90001-EC1", "T90001-CE1");
        }
    }

    @Test
    void createsThenCancelsASalesOrder() throws Exception {
        // 4 units at 2.5 give the OriAmount_ of 10.0000 asserted on the stored line.
        Map<String, Object> line = rec("It_", 1, "PartCode_", "P1", "Desc_", "螺丝", "Num_", 4, "OriUP_", 2.5,
                "WHCode_", "W1");
        String tbNo = (String) head(call("TAppSyncERPTB.createOD", rec("TBNo_", "SO1", "CusCode_", "E1"), List.of(line)))
                .get("VineTBNo_");
        // The ERP's own number SO1 is kept as ManageNo_, and the customer is stored under its
        // local code C1, not the ERP code E1.
        assertEquals("OD,C1,SO1,1,W1,D01,T,USD,7.100000", text("select concat_ws(',',TB_,CusCode_,ManageNo_,Status_,"
                + "WHCode_,DeptCode_,CostCorpNo_,Currency_,ExRate_) from OrdH where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals("4.0000,10.0000,10.0000,1", text("select concat_ws(',',Num_,OriAmount_,CurStock_,Final_+0)"
                + " from OrdB where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals(1, body(call("TAppPartStock.getAvaiStock", rec("PartCode_", "P1"))).size());

        // An empty message means success; cancelling removes the order's lines, so the same cancel
        // sent again fails.
        assertEquals("", call("TAppSyncERPTB.cancelOD", rec("TBNo_", "SO1")).get("message"));
        assertEquals(0, count("select count(*) from OrdB where CorpNo_=?", CORP));
        assertEquals("同步失败！", call("TAppSyncERPTB.cancelOD", rec("TBNo_", "SO1")).get("message"));
    }

    @Test
    void refusesASalesOrderOfAnUnknownProduct() throws Exception {
        Map<String, Object> line = rec("It_", 1, "PartCode_", "P9", "Num_", 1, "OriUP_", 1, "WHCode_", "W1");
        assertEquals("商品 P9 于系统中不存在",
                call("TAppSyncERPTB.createOD", rec("TBNo_", "SO2", "CusCode_", "E1"), List.of(line)).get("message"));
        // A refused line leaves no order head behind.
        assertEquals(0, count("select count(*) from OrdH where CorpNo_=?", CORP));
    }

    @Test
    void createsAndVoidsAPayment() throws Exception {
        Map<String, Object> head = rec("TBNo_", "T90001-EC1", "SupCode_", "V1", "BankAccount_", "6222", "Amount_", 300,
                "TBDate_", "2024-03-01", "AppUser_", "", "Subject_", "货款", "Contact_", "");
        Map<String, Object> answer = call("TAppSyncERPTB.createEC", head, List.of(rec("Subject_", "货款", "Amount_", 300)));
        String tbNo = (String) head(answer).get("VineTBNo_");
        assertEquals("S1,工商银行,1,T,62001,T90001-EC1", text("select concat_ws(',',ObjCode_,BankName_,Status_,"
                + "CostCorpNo_,SupAccountNo_,ManageNo_) from APCashH where CorpNo_=? and TBNo_=?", CORP, tbNo));
        // The number's Redis key is still held after the first create, so even a repeat with no
        // lines is refused with this message.
        assertEquals("同步失败，单号 T90001-EC1 同步还未结束，不允许重复进行",
                call("TAppSyncERPTB.createEC", head, List.of()).get("message"));

        assertEquals(true, call("TAppSyncERPTB.deleteEC", rec("TBNo_", "T90001-EC1")).get("result"));
        // Voiding keeps the head and sets it to status 2; the query reads Status_, so the 2
        // asserted is the status itself. A second void then answers that the number is not found.
        assertEquals(2, count("select Status_ from APCashH where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals("撤销失败，系统中未找到此单号！", call("TAppSyncERPTB.deleteEC", rec("TBNo_", "T90001-EC1")).get("message"));
    }

    @Test
    void createsAgainOverTheSameReceipt() throws Exception {
        Map<String, Object> head = rec("TBNo_", "T90001-CE1", "CusCode_", "E1", "Amount_", 50, "TBDate_", "2024-03-01",
                "AppUser_", "", "Contact_", "T");
        String tbNo = (String) head(call("TAppSyncERPTB.createCE", head, List.of(rec("Amount_", 50)))).get("VineTBNo_");
        // Deleting the key frees the ERP number, so the second create is allowed and overwrites
        // the first receipt. The same local number comes back, the amount becomes 70, and only one
        // line remains.
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del("T90001-CE1");
        }
        head.put("Amount_", 70);
        assertEquals(tbNo, head(call("TAppSyncERPTB.createCE", head, List.of(rec("Amount_", 70)))).get("VineTBNo_"));
        assertEquals("C1,70.0000,1,USD", text("select concat_ws(',',ObjCode_,OriAmount_,Status_,Currency_) from ARCashH"
                + " where CorpNo_=?", CORP));
        assertEquals(1, count("select count(*) from ARCashB where CorpNo_=?", CORP));

        call("TAppSyncERPTB.deleteCE", rec("TBNo_", "T90001-CE1"));
        // deleteCE, like deleteEC, leaves the head in place with Status_ 2.
        assertEquals(2, count("select Status_ from ARCashH where CorpNo_=?", CORP));
    }

    @Test
    void createsThenDeletesAnExpense() throws Exception {
        Map<String, Object> head = rec("TBNo_", "FY-1", "CusCode_", "E1", "OriAmount_", 20, "TBDate_", "2024-03-01",
                "Name_", "差旅");
        String tbNo = (String) head(call("TAppSyncERPTB.createCA", head,
                List.of(rec("It_", 1, "Remark_", "车费", "OriAmount_", 20)))).get("VineTBNo_");
        // The expense head goes to APDeptH with TB_ RA, the line's Remark_ becomes Subject_, and
        // the customer's local code C1 lands in DeptCode_.
        assertEquals("RA,C1,1,4100-1000,车费", text("select concat_ws(',',h.TB_,h.DeptCode_,h.Status_,h.AccCode_,"
                + "b.Subject_) from APDeptH h join APDeptB b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_"
                + " where h.CorpNo_=? and h.TBNo_=?", CORP, tbNo));

        assertEquals(true, call("TAppSyncERPTB.deleteCA", rec("TBNo_", "FY-1")).get("result"));
        // Unlike the payment and receipt voids, deleteCA removes the head row, so nothing remains
        // for CORP.
        assertEquals(0, count("select count(*) from APDeptH where CorpNo_=?", CORP));
        assertEquals("撤销失败，系统中未找到此单号！", call("TAppSyncERPTB.deleteCA", rec("TBNo_", "FY-1")).get("message"));
    }

    @Test
    void locksTheDocumentsTheErpAudited() throws Exception {
        db.update("insert into TranB1H (CorpNo_,TBNo_) values (?,'BC1'),(?,'BC2')", CORP, CORP);
        db.update("insert into APDeptH (CorpNo_,TB_,TBNo_) values (?,'RB','RB1')", CORP);
        // Both lines are locked though only the first carries CorpNo_; a call whose single line
        // lacks it is refused below.
        assertEquals(true, call("TAppSyncERPTB.updatetb", rec("Status_", 1),
                List.of(rec("TBNo_", "BC1", "CorpNo_", CORP), rec("TBNo_", "BC2"))).get("result"));
        assertEquals(2, count("select sum(Lock_) from TranB1H where CorpNo_=?", CORP));
        // RB1 is found in APDeptH, so updatetb reaches beyond TranB1H; an unknown number is
        // refused by name.
        call("TAppSyncERPTB.updatetb", rec("Status_", 1), List.of(rec("TBNo_", "RB1", "CorpNo_", CORP)));
        assertEquals(1, count("select Lock_+0 from APDeptH where CorpNo_=?", CORP));
        assertEquals("单号 AG9 不存在！", call("TAppSyncERPTB.updatetb", rec("Status_", 1),
                List.of(rec("TBNo_", "AG9", "CorpNo_", CORP))).get("message"));
        assertEquals("公司别不允许为空！", call("TAppSyncERPTB.updatetb", rec("Status_", 1),
                List.of(rec("TBNo_", "BC1"))).get("message"));
    }

    @Test
    void countsTheDocumentsOfAnErpNumber() throws Exception {
        db.update("insert into TranB1H (CorpNo_,TBNo_,ManageNo_) values (?,'BC1','BC-ERP'),(?,'BC2','BC-ERP')", CORP, CORP);
        List<Map<String, Object>> rows = body(call("TAppSyncERPTB.search", rec("TBNo_", "BC-ERP")));
        // search answers one row counting the two documents that carry the ERP number as
        // ManageNo_; with IsObvoRo_ set it answers no rows.
        assertEquals(2, rows.get(0).get("Count_"));
        assertEquals(0, body(call("TAppSyncERPTB.search", rec("TBNo_", "BC-ERP", "IsObvoRo_", true))).size());
    }

    @Test
    void refusesAStockCountOfAnUnknownWarehouse() throws Exception {
        assertEquals("库别不存在或已停用,同步失败！", call("TAppSyncERPTB.createAE",
                rec("TBNo_", "A-1", "WHCode_", "W9", "TBDate_", "2024-03-01"), List.of(rec("PartCode_", "P1", "Num_", 1)))
                .get("message"));
        // Deleting a stock count that was never created still answers success.
        assertEquals(true, call("TAppSyncERPTB.deleteAE", rec("TBNo_", "A-1")).get("result"));
    }

}
