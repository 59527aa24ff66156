/*
 * Pushes ERP customer credit data into Vine. appendOrExists sets a customer's allowed amount
 * through the customer info service, then syncs the shared credit limit with today as the
 * effective date. doappendOrExists walks the input rows and, for each ERP customer found in Vine,
 * creates an RB finance document carrying the ERP used amount and then makes it effective.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.services.TAppCusInfo;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.core.AccBaseFactory;

@Component
@Scope("prototype")
public class TAppSyncERPCredit extends CustomService {

    public boolean appendOrExists() throws CusNotFindException, DataValidateException, ServiceExecuteException, WorkingException {
        DataRow head = this.dataIn().head();
        String cusCode = head.getString("CusCode_");// 客户编号
        double allowAmount = head.getDouble("AllowAmount_");// 授权额度

        //1.更新地藤信用额度
        TAppCusInfo app = (TAppCusInfo) Application.getBean(this, TAppCusInfo.class);
        app.dataIn().head().setValue("Code_", cusCode);
        app.dataIn().head().setValue("AllowAmount_", allowAmount);
        app.dataIn().head().setValue("SyncERPToVine",true);
        // A failure in step 1 throws before step 2, so the shared credit limit is only synced
        // after the customer's own amount was accepted.
        if (!app.UpdateAllowAmount()) {
            throw new WorkingException(app.message());
        }

        //2.更新ERP共享信用额度
        DataRow headIn = new DataRow();
        headIn.setValue("CusCode_", cusCode);// 客户编号
        headIn.setValue("AllowAmount_", allowAmount);// 授权额度
        headIn.setValue("EffectDate_", new Datetime().getDate());// 生效日期
        CrmServices.SvrCusCreditLimit.syncErpCredit.callLocal(this, headIn).isOkElseThrow();
        this.dataOut().head().setValue("tag", String.format("授信额度 %s 已修改同步完成.",cusCode));
        return true;
    }
    public boolean doappendOrExists() throws ServiceException, DataException {
        // Rewinds before the loop so every row is visited. An exception on one row stops the rows
        // after it.
        this.dataIn().first();

        while (this.dataIn().fetch()) {
            createRB(this.dataIn().getString("CusCode_"), this.dataIn().getDouble("UsedAmount_"));
        }

        return true;
    }
    /**
     * Maps the ERP customer code to a Vine customer code through the customer download filtered to
     * enabled customers, and uses the first match. If there is no match it returns true without
     * creating a document, so unknown or disabled customers are skipped silently.
     */
    private boolean createRB(String erpcusCode, double usedAmount) throws ServiceException, DataException
    {
        final String manageNo_ = "ERP已用额度结转";
        Datetime tbDate = new FastDate();
        String cusCode = "";
        TAppCusInfo cusApp = (TAppCusInfo) Application.getBean(this, TAppCusInfo.class);
        cusApp.dataIn().head().setValue("ERPCusCode", erpcusCode);
        cusApp.dataIn().head().setValue("Disable_", false);
        if (cusApp.Download()) {
            if (cusApp.dataOut().eof()) {
                return true;
            }
            cusCode = cusApp.dataOut().getString("Code_");
        } else {
            throw new WorkingException(cusApp.message());
        }


        // Builds an RB header in 未生效 status: cash, CNY at rate 1, document and due date both
        // today. It has one detail line, It_ 1, whose amount equals the header amount. The fixed
        // carry-forward text fills the remark, manage number and subject.
        DataSet dataIn = new DataSet();
        DataRow headIn = dataIn.head();
        headIn.setValue("TBDate_", tbDate);
        headIn.setValue("DueDate_", tbDate);
        headIn.setValue("BankName_", "现金");
        headIn.setValue("DeptCode_", cusCode);
        headIn.setValue("TB_", TBType.RB.name());
        headIn.setValue("Final_", false);
        headIn.setValue("Status_", TBStatusEnum.未生效);
        headIn.setValue("Currency_", "CNY");
        headIn.setValue("ExRate_", 1);
        headIn.setValue("OriAmount_", usedAmount);
        headIn.setValue("Remark_", manageNo_);
        headIn.setValue("ManageNo_", manageNo_);
        headIn.setValue("AccCode_", AccBaseFactory.get(this).ACC_4100_1000());
        headIn.setValue("SalesCode_", this.getUserCode());
        headIn.setValue("SyncERPToVine", true);
        dataIn.append();
        dataIn.setValue("It_", 1);
        dataIn.setValue("Subject_", manageNo_);
        dataIn.setValue("OriAmount_", usedAmount);
        dataIn.setValue("Final_", false);
        dataIn.setValue("Remark_", manageNo_);
        dataIn.post();

        // append returns the new document number in its output head. update_status then switches
        // it to 已生效, and a failure there throws through isOkElseThrow.
        ServiceSign appSign = FinanceServices.TAppTranFY.append.callLocal(this, dataIn);
        if (appSign.isOk()) {
            String tbno = appSign.dataOut().head().getString("TBNo_");
            //立即过账生效
            FinanceServices.TAppTranFY.update_status.callLocal(this,
                    DataRow.of("TBNo_", tbno, "Status_", TBStatusEnum.已生效, "SyncERPToVine", true)).isOkElseThrow();
            // VineTBNo_ is overwritten for each processed row, so after several rows the output
            // head holds only the last document number.
            this.dataOut().head().setValue("VineTBNo_", tbno);
            return true;
        } else {
            // A failed append reports only this generic message, not the finance service's own
            // message.
            throw new WorkingException("同步失败！");
        }
    }
}
