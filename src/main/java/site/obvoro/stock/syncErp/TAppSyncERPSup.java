/*
 * Takes an ERP supplier record from the request head and either updates the matching local
 * supplier or appends a new one. It first looks the supplier up by its ERP code through the local
 * TAppSupInfo.Download service. When a row is found, a Modify call reuses that row's local code,
 * VineCorp_, AllowCreatePart_ and ObjType_. When nothing is found, an Append call goes to the
 * remote service under this corp's token. Both paths map the same payment and tax fields and write
 * a message into the output head under "tag"; the append path also returns the new supplier code.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.bo.SupNotFindException;

@Component
@Scope("prototype")
public class TAppSyncERPSup extends CustomService {
    /**
     * Returns true whenever no exception is thrown; a failed lookup, modify or append, or a bad
     * ABC class, surfaces as an exception rather than as a false result.
     */
    public boolean appendOrExists() throws SupNotFindException, WorkingException, ServiceExecuteException {
        DataRow head = this.dataIn().head();
        String code = head.getString("Code_");
        String payMode = head.getString("PayMode_");
        int dayNum = head.getInt("DayNum_");
        String payName = head.getString("PayName_");
        // A monthly pay mode "M" counts 30 days per unit, so DayNum_ 2 becomes PayDays_ 60; any
        // other mode keeps the day count as given.
        if ("M".equals(payMode)) {
            dayNum *= 30;
        }

        // Enabled_ from ERP is inverted because the supplier service takes a Disable_ flag.
        boolean disable = !head.getBoolean("Enabled_");
        // The lookup is keyed by the ERP code, and an empty result is what sends control to the
        // append branch below.
        DataSet dataOut2 = ScmServices.TAppSupInfo.Download.callLocal(this, DataRow.of(new Object[]{"ERPSupCode", code})).getDataOutElseThrow();
        DataRow headIn = new DataRow();
        if (!dataOut2.eof()) {
            // The local code, not the ERP code, identifies the row that Modify updates; the ERP
            // code travels separately in ERPCode_.
            String vineCode = dataOut2.getString("Code_");
            String VineCorp = dataOut2.getString("VineCorp_");
            headIn.setValue("Code_", vineCode);
            headIn.setValue("ShortName_", head.getString("ShortName_"));
            headIn.setValue("Name_", head.getString("Name_"));
            headIn.setValue("Tel1_", head.getString("Tel1_"));
            headIn.setValue("Discount_", 1);
            headIn.setValue("Fax_", head.getString("Fax_"));
            headIn.setValue("SalesMode_", 0);
            headIn.setValue("Address_", head.getString("Address_"));
            headIn.setValue("JYAddress_", "");
            headIn.setValue("VineCorp_", VineCorp);
            headIn.setValue("Mobile_", head.getString("Tel_"));
            headIn.setValue("Remark_", "");
            headIn.setValue("Email_", head.getString("Email_"));
            headIn.setValue("ERPCode_", head.getString("Code_"));
            headIn.setValue("InitAmount_", 0);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("GetLastUP_", false);
            headIn.setValue("PayForFast_", false);
            headIn.setValue("Disable_", disable);
            headIn.setValue("SyncERPToVine", true);
            headIn.setValue("ERPSalesCode_", head.getString("SellsCode_"));
            headIn.setValue("Contact_", head.getString("Contacter_"));
            headIn.setValue("TaxRate_", head.getDouble("TaxRate_"));
            headIn.setValue("PayType_", 1);
            // These two fields keep the values already stored locally instead of taking them from
            // ERP.
            headIn.setValue("AllowCreatePart_", dataOut2.getBoolean("AllowCreatePart_"));
            headIn.setValue("ObjType_", dataOut2.getString("ObjType_"));
            headIn.setValue("PayClass_", payName);
            headIn.setValue("PayDays_", dayNum);
            headIn.setValue("SupType_", 0);
            // ERP TaxType_ 0 maps to 2, 1 stays 1, and any other value maps to 0; the append
            // branch repeats the same mapping, so change both together.
            if (head.getInt("TaxType_") == 0) {
                headIn.setValue("TaxType_", 2);
            } else if (head.getInt("TaxType_") == 1) {
                headIn.setValue("TaxType_", 1);
            } else {
                headIn.setValue("TaxType_", 0);
            }

            // isOkElseThrow aborts before the tag is written if the modify fails.
            ScmServices.TAppSupInfo.Modify.callLocal(this, headIn).isOkElseThrow();
            this.dataOut().head().setValue("tag", String.format("供应商资料 %s 已修改同步完成.", code));
        } else {
            headIn.setValue("ShortName_", head.getString("ShortName_"));
            headIn.setValue("CusType_", "");
            // Only the append branch reads ABCClass_: A gives OutUPLevel_ 2, B gives 1 and C gives
            // 0. Any other value, including an empty one, throws before any service call is made.
            if ("A".equals(head.getString("ABCClass_"))) {
                headIn.setValue("OutUPLevel_", 2);
            } else if ("B".equals(head.getString("ABCClass_"))) {
                headIn.setValue("OutUPLevel_", 1);
            } else {
                if (!"C".equals(head.getString("ABCClass_"))) {
                    throw new WorkingException("ABC等级未不为ABC三个等级，请核查！");
                }

                headIn.setValue("OutUPLevel_", 0);
            }

            headIn.setValue("Name_", head.getString("Name_"));
            headIn.setValue("Tel1_", head.getString("Tel1_"));
            headIn.setValue("Discount_", 1);
            headIn.setValue("SalesArea_", "");
            headIn.setValue("Fax_", head.getString("Fax_"));
            headIn.setValue("SalesMode_", 0);
            headIn.setValue("Address_", head.getString("Address_"));
            headIn.setValue("JYAddress_", "");
            // A new supplier starts with no corp link, and AllowCreatePart_ and ObjType_ are left
            // unset on this path.
            headIn.setValue("VineCorp_", "");
            headIn.setValue("Mobile_", head.getString("Tel_"));
            headIn.setValue("Remark_", "");
            headIn.setValue("Email_", head.getString("Email_"));
            headIn.setValue("ERPCode_", head.getString("Code_"));
            headIn.setValue("InitAmount_", 0);
            headIn.setValue("Currency_", "CNY");
            headIn.setValue("GetLastUP_", false);
            headIn.setValue("PayForFast_", false);
            headIn.setValue("Disable_", disable);
            headIn.setValue("SyncERPToVine", true);
            headIn.setValue("ERPSalesCode_", head.getString("SellsCode_"));
            headIn.setValue("Contact_", head.getString("Contacter_"));
            headIn.setValue("PayType_", 1);
            headIn.setValue("TaxRate_", head.getDouble("TaxRate_"));
            headIn.setValue("PayClass_", payName);
            headIn.setValue("PayDays_", dayNum);
            headIn.setValue("SupType_", 0);
            if (head.getInt("TaxType_") == 0) {
                headIn.setValue("TaxType_", 2);
            } else if (head.getInt("TaxType_") == 1) {
                headIn.setValue("TaxType_", 1);
            } else {
                headIn.setValue("TaxType_", 0);
            }

            // Append goes through a remote call under a token for this corp, unlike the local
            // Download and Modify calls; the code it generates is passed back in the output head.
            DataRow headOut = ScmServices.TAppSupInfo.Append.callRemote(new RemoteToken(this, this.getCorpNo()), headIn).getHeadOutElseThrow();
            this.dataOut().head().setValue("Code_", headOut.getString("Code_"));
            this.dataOut().head().setValue("tag", String.format("供应商资料 %s 已同步完成.", code));
        }

        return true;
    }
}
