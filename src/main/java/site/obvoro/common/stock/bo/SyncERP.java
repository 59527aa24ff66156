package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.options.corp.EnableSyncERP;

/**
 * Documents waiting to be passed to the outside ERP (table SyncERP, Status_ 0 waiting), for the
 * corps that synchronise with it (EnableSyncERP); a change that came from the ERP
 * (SyncERPToVine) is not sent back.
 */
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    /** Records the document data (head and lines) as a message of the kind projCode. */
    public void upload(DataSet dataIn, String projCode, DataSet data) {
        if (!EnableSyncERP.isOn(handle) || dataIn.head().exists("SyncERPToVine"))
            return;
        BuildQuery f = new BuildQuery(handle);
        f.byParam("1=0");
        f.add("select * from %s", "SyncERP");
        MysqlQuery ds = f.open();
        ds.append();
        ds.setValue("CorpNo_", handle.getCorpNo());
        ds.setValue("TBNo_", data.head().getString("TBNo_"));
        ds.setValue("ProjCode_", projCode);
        ds.setValue("DataIn_", data.json());
        ds.setValue("Status_", 0);
        ds.setValue("AppUser_", handle.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
    }

}
