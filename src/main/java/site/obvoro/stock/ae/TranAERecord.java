/*
 * Binds a form-owned TDataSetRecord to fixed TAppTranAE service names, one getter per operation
 * (append, delete, modify, download, status update); the constructor only hands the owning form to
 * the base.
 */
package site.obvoro.stock.ae;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

public class TranAERecord extends TDataSetRecord {

    public TranAERecord(AbstractForm owner) {
        super(owner);
    }

    public String getAppendService() {
        return "TAppTranAE.append";
    }

    public String getDeleteService() {
        return "TAppTranAE.modify";
    }

    public String getModifyService() {
        return "TAppTranAE.modify";
    }

    public String getDownloadService() {
        return "TAppTranAE.download";
    }

    public String getUpdateStatusService() {
        return "TAppTranAE.update_status";
    }

}
