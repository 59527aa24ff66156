/*
 * Creates or updates a warehouse from ERP data. It reads the code, name and enabled value from the
 * head and looks the warehouse up through the stock download service. It then calls Modify or
 * Append with the same field set and leaves a message in the output head tag. If the lookup itself
 * fails, neither call runs and the method still returns true.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.stock.StockServices;

@Component
@Scope("prototype")
public class TAppSyncERPCWCode extends CustomService {

    public boolean appendOrExists() throws WorkingException, ServiceExecuteException {
        DataRow head = this.dataIn().head();
        String cwCode = head.getString("Code_");// 仓库编码
        String remark = head.getString("Name_");
        boolean disable = false;
        // Only Enabled_ equal to 2 marks the warehouse disabled; any other value, including a
        // missing one, keeps it enabled.
        if(head.getInt("Enabled_") == 2){
            disable = true;
        }

        DataRow headIn = new DataRow();
        headIn.setValue("CWCode_", cwCode);
        // Disabled warehouses are included in the lookup, so an existing disabled one is modified
        // rather than appended a second time.
        headIn.setValue("OnlyEnabled", false);
        ServiceSign app = StockServices.TAppStockCW.Download.callLocal(this, headIn);
        if(app.isOk()){
            if(app.dataOut().size() > 0){
                //已存在该仓别, 则执行更新
                headIn.setValue("It_", 0);
                headIn.setValue("CWCode_",cwCode);
                headIn.setValue("Remark_", remark);
                headIn.setValue("StockState_", false);
                headIn.setValue("Default_", false);
                headIn.setValue("Disable_", disable);
                headIn.setValue("NotScan_", false);
                headIn.setValue("SyncERPToVine", true);
                StockServices.TAppStockCW.Modify.callLocal(this, headIn).isOkElseThrow();
                this.dataOut().head().setValue("tag", String.format("仓别资料 %s 已修改同步完成.",cwCode));
            }else {
                //该仓别不存在, 则执行新增
                headIn.setValue("It_", 0);
                headIn.setValue("CWCode_",cwCode);
                headIn.setValue("Remark_", remark);
                headIn.setValue("StockState_", false);
                headIn.setValue("Default_", false);
                headIn.setValue("Disable_", disable);
                headIn.setValue("NotScan_", false);
                headIn.setValue("SyncERPToVine", true);
                StockServices.TAppStockCW.Append.callLocal(this, headIn).isOkElseThrow();
                this.dataOut().head().setValue("tag", String.format("仓别资料 %s 已存同步完成.",cwCode));
            }
        }

        return true;
    }
}
