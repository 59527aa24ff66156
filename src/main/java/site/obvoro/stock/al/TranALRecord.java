/*
 * Names the back-end services used for this document type: modify, append and delete all go to
 * TAppTranAL.modify, while download and status updates use their own TAppTranAL services.
 */
package site.obvoro.stock.al;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

/**
 * 拆装单记录
 */
public class TranALRecord extends TDataSetRecord {
    public TranALRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getModifyService() {
        return "TAppTranAL.modify";
    }

    @Override
    public String getAppendService() {
        return "TAppTranAL.modify";
    }

    @Override
    public String getDeleteService() {
        return "TAppTranAL.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppTranAL.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppTranAL.update_status";
    }
}
