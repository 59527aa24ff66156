package site.obvoro.common.csm.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;

/**
 * At the cloud warehouse corp (the handle's), the application (table_h/_b) of a client corp's
 * document that moves goods into or out of the cloud warehouse: made on Finish from the head (its
 * warehouse field already the cloud warehouse's code, TBNo_ the source) and its lines, taken away
 * on Cancel.
 */
public abstract class ApplyQueue extends AbstractObjectSyncQueue<RemoteSyncQueueData> {
    private final String table;
    private final String srcField;
    private final TBType tb;
    private final String whField;

    protected ApplyQueue(String table, String srcField, TBType tb, String whField) {
        this.table = table;
        this.srcField = srcField;
        this.tb = tb;
        this.whField = whField;
    }

    /** Further values of a new line. */
    protected void onLine(MysqlQuery lines, DataSet data) {
    }

    /** Further values of the new head. */
    protected void onHead(MysqlQuery head, DataSet data) {
    }

    @Override
    protected RemoteSyncQueueData newMessage() {
        return new RemoteSyncQueueData();
    }

    @Override
    protected final void consume(IHandle handle, RemoteSyncQueueData message) throws Exception {
        DataSet data = message.getData();
        String srcNo = data.head().getString("TBNo_");
        String entrust = data.head().getString("CorpNo_");
        // the application made before for this document goes
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        f.byField(srcField, srcNo);
        f.byField("entrust_code_", entrust);
        f.add("select * from %s", table + "_h");
        MysqlQuery head = f.open();
        while (!head.eof()) {
            BuildQuery b = new BuildQuery(handle);
            b.byField("corp_no_", handle.getCorpNo());
            b.byField("tb_no_", head.getString("tb_no_"));
            b.add("select * from %s", table + "_b");
            MysqlQuery old = b.open();
            while (!old.eof())
                old.delete();
            head.delete();
        }
        if (message.getConsumerType() == RemoteSyncQueueData.ConsumerType.Cancel)
            return;

        String tbNo = BuildTBNo.CreateOfTB(handle, tb);
        MysqlQuery lines = new MysqlQuery(handle);
        lines.add("select * from %s where 1=0", table + "_b");
        lines.open();
        data.first();
        while (data.fetch()) {
            lines.append();
            lines.setValue("corp_no_", handle.getCorpNo());
            lines.setValue("tb_no_", tbNo);
            lines.setValue("it_", data.recNo());
            lines.setValue("part_code_", data.getString("PartCode_"));
            lines.setValue("desc_", data.getString("Desc_"));
            lines.setValue("spec_", data.getString("Spec_"));
            lines.setValue("num_", data.getDouble("Num_"));
            onLine(lines, data);
            lines.post();
        }
        head.append();
        head.setValue("corp_no_", handle.getCorpNo());
        head.setValue("tb_no_", tbNo);
        head.setValue("tb_date_", data.head().getFastDate("TBDate_"));
        head.setValue("entrust_code_", entrust);
        head.setValue(srcField, srcNo);
        head.setValue("wh_code_", data.head().getString(whField));
        head.setValue("remark_", data.head().getString("Remark_"));
        head.setValue("status_", 1);
        onHead(head, data);
        head.post();
    }

}
