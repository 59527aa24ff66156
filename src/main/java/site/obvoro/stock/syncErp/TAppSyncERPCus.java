/*
 * Pushes one customer record from the ERP input head into the customer service, either updating
 * the matching customer or creating a new one. The input is checked first, then TAppCusInfo looks
 * up the customer by ERP code, and the result decides which branch runs. Both branches copy mostly
 * the same fields and map the ABC class to a price level. The update branch keeps some stored
 * values (area, tax number, corp link). Any failed check or failed service call is raised as a
 * WorkingException.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.services.TAppCusInfo;
import site.obvoro.mis.other.HistoryLevel;

@LastModified(name = "Lin Qing", date = "2023-09-04")
@Component
@Scope("prototype")
public class TAppSyncERPCus extends CustomService {

    /**
     * Returns true whenever it finishes without throwing. If Download() reports failure, neither
     * branch runs and no output tag is written.
     */
    public boolean appendOrExists() throws CusNotFindException, DataValidateException, WorkingException, ServiceExecuteException {
        DataRow head = this.dataIn().head();

        String code = head.getString("Code_");
        // Input is in the positive (Enabled_); the target stores the negative (Disable_). It also
        // drives Final_, which is always its opposite.
        boolean disable = !head.getBoolean("Enabled_");
        String currency = head.getString("Currency_");
        // Empty or the legacy "RMB" currency both become "CNY"; any other code passes through
        // unchanged.
        if ("".equals(currency) || "RMB".equals(currency)) {
            currency = "CNY";
        }
        // These two checks run before any service call, so a record missing either day is rejected
        // without touching the target.
        if (!head.hasValue("MonthDay_")) {
            throw new WorkingException("月结天数为空，同步失败，请核查！");
        }
        if (!head.hasValue("ArDay_")) {
            throw new WorkingException("请款日为空，同步失败，请核查");
        }
        // ERPCusCode is the lookup key, so Download() finds the customer by its ERP code rather
        // than by the internal code.
        TAppCusInfo app = Application.getBean(this, TAppCusInfo.class);
        app.dataIn().head().setValue("ERPCusCode", code);
        if (app.Download()) {
            // A non-empty result means the ERP code is already linked to a customer, so that
            // customer is updated; an empty result creates one.
            if (app.dataOut().size() > 0) { //修改
                // The internal code and corp link come from the stored record, so an update never
                // changes which customer or corp it points to.
                String vineCode = app.dataOut().getString("Code_");
                String VineCorp = app.dataOut().getString("VineCorp_");
                app.dataIn().head().setValue("Code_", vineCode);
                app.dataIn().head().setValue("ShortName_", head.getString("ShortName_"));
                app.dataIn().head().setValue("CusType_", head.getString("CusType_"));
                // ABC class becomes the price level: A gives 2, B gives 1, C gives 0. Any other
                // value, including empty, aborts the sync before Modify() is called.
                if ("A".equals(head.getString("ABCClass_"))) {
                    app.dataIn().head().setValue("OutUPLevel_", 2);
                } else if ("B".equals(head.getString("ABCClass_"))) {
                    app.dataIn().head().setValue("OutUPLevel_", 1);
                } else if ("C".equals(head.getString("ABCClass_"))) {
                    app.dataIn().head().setValue("OutUPLevel_", 0);
                } else {
                    throw new WorkingException("ABC等级未不为ABC三个等级，请核查！");
                }

                // A history entry is written only when the stored Disable_ differs from the
                // incoming one. Re-sending the same status logs nothing.
                if (app.dataOut().getBoolean("Disable_") != disable) {
                    String tempStr = String.format("%s %s 了客户 %s-%s", head.getString("ModifyUser_"), disable ? "停用"
                            : "启用", vineCode, head.getString("ShortName_"));
                    HistoryLevel.Year1.append(this, tempStr);
                }

                app.dataIn().head().setValue("Name_", head.getString("Name_"));
                // The ERP fields are cross-mapped: ERP Tel_ goes to Tel1_, and ERP Tel1_ goes to
                // Mobile_ below.
                app.dataIn().head().setValue("Tel1_", head.getString("Tel_"));
                app.dataIn().head().setValue("Discount_", 1);
                app.dataIn().head().setValue("Fax_", head.getString("Fax_"));
                app.dataIn().head().setValue("SalesMode_", 0);//ERP
                app.dataIn().head().setValue("Area5_", head.getString("Delivery_"));
                app.dataIn().head().setValue("JYAddress_", "");
                app.dataIn().head().setValue("VineCorp_", VineCorp);
                app.dataIn().head().setValue("Mobile_", head.getString("Tel1_"));
                app.dataIn().head().setValue("Remark_", "");
                app.dataIn().head().setValue("FreightWay_", head.getString("FreightWay_"));
                app.dataIn().head().setValue("Email_", head.getString("Email_"));
                app.dataIn().head().setValue("ERPCode_", head.getString("Code_"));
                app.dataIn().head().setValue("InitAmount_", 0);
                app.dataIn().head().setValue("Currency_", currency);
                app.dataIn().head().setValue("GetLastUP_", false);
                app.dataIn().head().setValue("PayForFast_", false);
                app.dataIn().head().setValue("Disable_", disable);
                app.dataIn().head().setValue("Final_", !disable);
                app.dataIn().head().setValue("SyncERPToVine", true);
                app.dataIn().head().setValue("ERPSalesCode_", head.getString("SellsCode_"));
                app.dataIn().head().setValue("Contact_", head.getString("Contacter_"));
                // Area1_ to Area4_ and TaxNo_ are copied back from the stored record, so ERP
                // updates cannot overwrite them.
                app.dataIn().head().setValue("Area1_", app.dataOut().getString("Area1_"));
                app.dataIn().head().setValue("Area2_", app.dataOut().getString("Area2_"));
                app.dataIn().head().setValue("Area3_", app.dataOut().getString("Area3_"));
                app.dataIn().head().setValue("Area4_", app.dataOut().getString("Area4_"));
                app.dataIn().head().setValue("TaxNo_", app.dataOut().getString("TaxNo_"));
                app.dataIn().head().setValue("MonthDay_", head.getInt("MonthDay_"));
                app.dataIn().head().setValue("ArDay_", head.getInt("ArDay_"));
                // AType_ 2 maps to PayType_ 0; every other value, including a missing one read as
                // 0, maps to 1. Only the update branch sets PayType_.
                if (2 == head.getInt("AType_")) {
                    app.dataIn().head().setValue("PayType_", 0);
                } else {
                    app.dataIn().head().setValue("PayType_", 1);
                }
                // The service's own message becomes the exception text, so the caller sees why the
                // modify was refused.
                if (!app.Modify()) {
                    throw new WorkingException(app.message());
                }

                this.dataOut().head().setValue("tag", String.format("客户资料 %s 已修改同步完成.", code));
            } else { //新增
                // The new-record branch uses the same field mapping, but it leaves VineCorp_ and
                // SalesArea_ empty and does not set areas, tax number or PayType_.
                app.dataIn().head().setValue("ShortName_", head.getString("ShortName_"));
                app.dataIn().head().setValue("CusType_", head.getString("CusType_"));
                if ("A".equals(head.getString("ABCClass_"))) {
                    app.dataIn().head().setValue("OutUPLevel_", 2);
                } else if ("B".equals(head.getString("ABCClass_"))) {
                    app.dataIn().head().setValue("OutUPLevel_", 1);
                } else if ("C".equals(head.getString("ABCClass_"))) {
                    app.dataIn().head().setValue("OutUPLevel_", 0);
                } else {
                    throw new WorkingException("ABC等级未不为ABC三个等级，请核查！");
                }

                app.dataIn().head().setValue("Name_", head.getString("Name_"));
                app.dataIn().head().setValue("Tel1_", head.getString("Tel_"));
                app.dataIn().head().setValue("Discount_", 1);
                app.dataIn().head().setValue("SalesArea_", "");
                app.dataIn().head().setValue("Fax_", head.getString("Fax_"));
                app.dataIn().head().setValue("SalesMode_", 0);//ERP
                app.dataIn().head().setValue("Area5_", head.getString("Delivery_"));
                app.dataIn().head().setValue("JYAddress_", "");
                app.dataIn().head().setValue("VineCorp_", "");
                app.dataIn().head().setValue("Mobile_", head.getString("Tel1_"));
                app.dataIn().head().setValue("Remark_", "");
                app.dataIn().head().setValue("FreightWay_", head.getString("FreightWay_"));
                app.dataIn().head().setValue("Email_", head.getString("Email_"));
                app.dataIn().head().setValue("ERPCode_", head.getString("Code_"));
                app.dataIn().head().setValue("InitAmount_", 0);
                app.dataIn().head().setValue("Currency_", currency);
                app.dataIn().head().setValue("GetLastUP_", false);
                app.dataIn().head().setValue("PayForFast_", false);
                app.dataIn().head().setValue("Disable_", disable);
                app.dataIn().head().setValue("Final_", !disable);
                app.dataIn().head().setValue("SyncERPToVine", true);
                app.dataIn().head().setValue("ERPSalesCode_", head.getString("SellsCode_"));
                app.dataIn().head().setValue("Contact_", head.getString("Contacter_"));
                app.dataIn().head().setValue("MonthDay_", head.getInt("MonthDay_"));
                app.dataIn().head().setValue("ArDay_", head.getInt("ArDay_"));
                // Append() assigns the internal code; it is read from the service output right
                // after this call.
                if (!app.Append()) {
                    throw new WorkingException(app.message());
                }

                // Only the create path returns Code_, so callers can store the new internal code
                // against the ERP record.
                this.dataOut().head().setValue("Code_", app.dataOut().head().getString("Code_"));
                this.dataOut().head().setValue("tag", String.format("客户资料 %s 已同步完成.", code));
            }
        }

        return true;
    }
}
