/*
 * Names the TAppTranBR services that TDataSetRecord calls to append, change, delete, download and
 * set the status of a loss document. Deleting uses the same modify service as changing.
 */
package site.obvoro.stock.br;

import cn.cerc.mis.core.AbstractForm;

import site.obvoro.common.finance.TDataSetRecord;

/** A loss document (库存报损单) of a screen, read and saved whole by TAppTranBR. */
public class TranBRRecord extends TDataSetRecord {

    public TranBRRecord(AbstractForm owner) {
        super(owner);
    }

    public String getAppendService() {
        return "TAppTranBR.append";
    }

    public String getDeleteService() {
        return "TAppTranBR.modify";
    }

    public String getModifyService() {
        return "TAppTranBR.modify";
    }

    public String getDownloadService() {
        return "TAppTranBR.download";
    }

    public String getUpdateStatusService() {
        return "TAppTranBR.update_status";
    }

}
