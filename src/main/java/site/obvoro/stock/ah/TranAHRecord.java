/*
 * Supplies the service names for the TAppTranAH family to the inherited TDataSetRecord behaviour,
 * which is bound to an owning form. Append, download and status update each get their own service,
 * while delete and modify both return the modify service.
 */
package site.obvoro.stock.ah;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class TranAHRecord extends TDataSetRecord {

    public TranAHRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppTranAH.append";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranAH.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppTranAH.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAH.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAH.update_status";
    }

}
