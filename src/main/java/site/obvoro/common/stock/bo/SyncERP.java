package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.options.corp.EnableSyncERP;

/**
 * The documents to synchronise with the ERP (table SyncERP): a document whose status changes is
 * written here, waiting, for the ERP to take (TAppSyncERP.download).
 */
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    /**
     * Writes the document (head and lines) under the project, when the corp synchronises with the
     * ERP; not when the change came from the ERP itself (SyncERPToVine in the service's input).
     */
    public void upload(DataSet dataIn, String projCode, DataSet data) {
        if (!EnableSyncERP.isOn(handle) || dataIn.head().exists("SyncERPToVine"))
            return;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "SyncERP");
        ds.setMaximum(0);
        ds.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        // one order for all documents: the ERP takes them by date
        ds.setValue("It_", 1);
        ds.setValue("ProjCode_", projCode);
        ds.setValue("TBNo_", data.head().getString("TBNo_"));
        ds.setValue("DataIn_", data.json());
        ds.setValue("Status_", SyncStatus.WAIT.ordinal());
        ds.setValue("Remark_", "");
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }

}
