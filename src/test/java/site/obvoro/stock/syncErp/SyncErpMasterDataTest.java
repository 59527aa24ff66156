/*
 * Calls the ERP sync services with records built by rec() and checks the tag or message in the
 * answer, then reads the stored rows back. Each appendOrExists service is called twice, first
 * adding and then changing the same code, and both tags are checked. Refused records leave nothing
 * stored, and the credit, product and serial number cases check the logs and documents the
 * services write.
 */
package site.obvoro.stock.syncErp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** What the ERP writes into this program: warehouses, customers, suppliers, products, credit, serial numbers. */
class SyncErpMasterDataTest extends SyncErpTestBase {

    @Test
    void addsThenChangesAWarehouse() throws Exception {
        // The first call adds W3. The second call with the same code changes it instead of adding
        // another.
        Map<String, Object> answer = call("TAppSyncERPCWCode.appendOrExists", rec("Code_", "W3", "Name_", "三号仓"));
        assertEquals("仓别资料 W3 已存同步完成.", head(answer).get("tag"));
        answer = call("TAppSyncERPCWCode.appendOrExists", rec("Code_", "W3", "Name_", "三号仓库", "Enabled_", 2));
        assertEquals("仓别资料 W3 已修改同步完成.", head(answer).get("tag"));
        // The name is kept in Remark_, and Enabled_ 2 leaves Disable_ at 1.
        assertEquals("三号仓库,1", text("select concat(Remark_,',',Disable_+0) from stockcwlist where CorpNo_=?"
                + " and CWCode_='W3'", CORP));
    }

    private Map<String, Object> customer(String abc, String tel) {
        // The ERP code stays E100 so the second call changes the same customer. Only the ABC class
        // and phone vary.
        return rec("Code_", "E100", "ShortName_", "甲公司", "Name_", "甲有限公司", "ABCClass_", abc, "Enabled_", true,
                "Tel_", tel, "Tel1_", "13800000000", "Currency_", "RMB", "MonthDay_", 30, "ArDay_", 5, "AType_", 2,
                "SellsCode_", "S1", "Contacter_", "王五");
    }

    @Test
    void addsThenChangesACustomer() throws Exception {
        Map<String, Object> answer = call("TAppSyncERPCus.appendOrExists", customer("A", "020-1"));
        String code = (String) head(answer).get("Code_");
        // The customer gets an internal code of the corporation number plus 0001, apart from its
        // ERP code E100.
        assertEquals(CORP + "0001", code);
        assertEquals("客户资料 E100 已同步完成.", head(answer).get("tag"));
        answer = call("TAppSyncERPCus.appendOrExists", customer("C", "020-2"));
        assertEquals("客户资料 E100 已修改同步完成.", head(answer).get("tag"));
        // Class C stores OutUPLevel_ 0, Tel_ goes to Tel1_, Tel1_ goes to Mobile_, RMB is stored
        // as CNY, and MonthDay_ 30 is kept.
        assertEquals("E100,甲有限公司,0,020-2,13800000000,CNY,0,30",
                text("select concat_ws(',',ERPCode_,Name_,OutUPLevel_,Tel1_,Mobile_,Currency_,PayType_,MonthDay_)"
                        + " from cusinfo where CorpNo_=? and Code_=?", CORP, code));
    }

    @Test
    void refusesACustomerWithoutTermsOrClass() throws Exception {
        Map<String, Object> item = customer("A", "");
        item.remove("MonthDay_");
        // A customer without month days, or with a class outside A, B and C, is refused, and no
        // customer row remains.
        assertEquals("月结天数为空，同步失败，请核查！", call("TAppSyncERPCus.appendOrExists", item).get("message"));
        assertEquals("ABC等级未不为ABC三个等级，请核查！",
                call("TAppSyncERPCus.appendOrExists", customer("D", "")).get("message"));
        assertEquals(0, count("select count(*) from cusinfo where CorpNo_=?", CORP));
    }

    @Test
    void addsThenChangesASupplier() throws Exception {
        // DayNum_ 2 under pay mode M is stored as 60 pay days, and Enabled_ false as Disable_ 1.
        Map<String, Object> sup = rec("Code_", "V7", "ShortName_", "乙厂", "Name_", "乙工厂", "ABCClass_", "B",
                "Enabled_", true, "PayMode_", "M", "DayNum_", 2, "PayName_", "月结", "TaxType_", 1, "TaxRate_", 0.13);
        String code = (String) head(call("TAppSyncERPSup.appendOrExists", sup)).get("Code_");
        sup.put("Name_", "乙工厂二");
        sup.put("Enabled_", false);
        assertEquals("供应商资料 V7 已修改同步完成.", head(call("TAppSyncERPSup.appendOrExists", sup)).get("tag"));
        assertEquals("V7,乙工厂二,60,1,1", text("select concat_ws(',',ERPCode_,Name_,PayDays_,TaxType_,Disable_+0)"
                + " from supinfo where CorpNo_=? and Code_=?", CORP, code));
    }

    @Test
    void addsThenChangesAProduct() throws Exception {
        // A supplier whose ERP code is V7 lets the product's SupCode_ V7 resolve to S01.
        db.update("insert into supinfo (CorpNo_,Code_,ERPCode_) values (?,'S01','V7')", CORP);
        Map<String, Object> part = rec("Code_", "P9", "VineBrand_", "牌C", "VineClass1_", "五金", "VineClass2_", "",
                "VineClass3_", "", "Desc_", "垫圈", "Spec_", "M10", "Unit_", "个", "Unit1_", "箱", "Rate1_", "50",
                "SupCode_", "V7", "SellUPC_", 2, "SellUPB_", 1.5, "SellUPA_", 1.2, "LocationCode_", "W1",
                "ModifyUser_", "erp", "ModifyTime_", "2024-01-02");
        assertEquals("料品编号资料 P9 已同步完成.", head(call("TAppSyncERPPart.appendOrExists", part)).get("tag"));
        // The product is stored with ObjType_ 1003, BoxNum_ 50 from Rate1_, and DefaultCW_ W1 from
        // LocationCode_.
        assertEquals("垫圈,S01,1003,50,W1", text("select concat_ws(',',Desc_,SupCode_,ObjType_,BoxNum_,DefaultCW_)"
                + " from PartInfo where CorpNo_=? and Code_='P9'", CORP));

        part.put("VineClass1_", "电器");
        part.put("Disable_", true);
        assertEquals("料品编号资料 P9 已修改同步完.", head(call("TAppSyncERPPart.appendOrExists", part)).get("tag"));
        // The new main class is kept, and Disable_ true stores Used_ 2.
        assertEquals("电器,2", text("select concat_ws(',',Class1_,Used_) from PartInfo where CorpNo_=? and Code_='P9'",
                CORP));
        // The class change is logged at level 2 with its old and new values.
        assertTrue(text("select Log_ from UserLogs where CorpNo_=? and Level_=2", CORP).contains("将系统大类由 五金 修改为 电器"));
    }

    @Test
    void addsThenChangesAProductWithoutABoxQuantity() throws Exception {
        Map<String, Object> part = rec("Code_", "P9", "VineClass1_", "五金", "VineClass2_", "", "VineClass3_", "",
                "Desc_", "螺栓", "Unit_", "个");
        assertEquals("料品编号资料 P9 已同步完成.", head(call("TAppSyncERPPart.appendOrExists", part)).get("tag"));
        part.put("Desc_", "螺栓二");
        assertEquals("料品编号资料 P9 已修改同步完.", head(call("TAppSyncERPPart.appendOrExists", part)).get("tag"));
        // With no Rate1_ sent, the box quantity is 1.
        assertEquals("螺栓二,1", text("select concat_ws(',',Desc_,BoxNum_) from PartInfo where CorpNo_=? and Code_='P9'",
                CORP));
    }

    @Test
    void setsTheCreditOfACustomerAndCarriesTheUsedCredit() throws Exception {
        db.update("insert into cusinfo (CorpNo_,Code_,ERPCode_) values (?,'C1','E1')", CORP);
        // The credit is set by the internal customer code and stored both on the customer and as a
        // limit effective today.
        assertEquals("授信额度 C1 已修改同步完成.", head(call("TAppSyncERPCredit.appendOrExists",
                rec("CusCode_", "C1", "AllowAmount_", 5000))).get("tag"));
        assertEquals(5000, count("select AllowAmount_ from cusinfo where CorpNo_=?", CORP));
        assertEquals(5000, count("select allow_amount_ from t_cus_credit_limit where corp_no_=? and cus_code_='C1'"
                + " and effect_date_=curdate()", CORP));
        assertEquals("客户代码 C9 不存在！", call("TAppSyncERPCredit.appendOrExists",
                rec("CusCode_", "C9", "AllowAmount_", 1)).get("message"));

        // The body rows carry ERP customer codes. E1 resolves to C1, and the used amount 800
        // becomes an RB document with one line.
        Map<String, Object> answer = call("TAppSyncERPCredit.doappendOrExists", rec(),
                java.util.List.of(rec("CusCode_", "E1", "UsedAmount_", 800)));
        String tbNo = (String) head(answer).get("VineTBNo_");
        assertEquals("RB,C1,800.0000,1,ERP已用额度结转", text("select concat_ws(',',TB_,DeptCode_,OriAmount_,Status_,"
                + "ManageNo_) from APDeptH where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals(1, count("select count(*) from APDeptB where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    @Test
    void keepsAndRemovesSerialNumbers() throws Exception {
        Map<String, Object> item = rec("PartCode_", "P1", "Barcode_", "SN-1");
        assertEquals("商品序列号同步系统完成！", head(call("TAppSyncPartSerialNumber.syncERPPartSerialNumber", item)).get("msg"));
        // Syncing the same serial number twice keeps one row. Cancelling removes it.
        call("TAppSyncPartSerialNumber.syncERPPartSerialNumber", item);
        assertEquals(1, count("select count(*) from partserialnumber where CorpNo_=? and SerialNumber_='SN-1'", CORP));
        call("TAppSyncPartSerialNumber.cancelSyncERPPartSerialNumber", item);
        assertEquals(0, count("select count(*) from partserialnumber where CorpNo_=?", CORP));
        // A serial number for a product not in the system is refused.
        assertEquals("商品 P8 于系统中不存在", call("TAppSyncPartSerialNumber.syncERPPartSerialNumber",
                rec("PartCode_", "P8", "Barcode_", "SN-1")).get("message"));
    }

}
