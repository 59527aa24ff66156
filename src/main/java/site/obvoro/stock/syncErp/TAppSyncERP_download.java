/*
 * Hands out the next waiting sync job for the current corp, one per call. It reads at most one
 * SyncERP row in WAIT status, ordered by It_, then AppDate_, then the first two characters of
 * TBNo_ descending. That row's stored DataIn_ JSON is rebuilt as the output.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.stock.bo.SyncStatus;

public class TAppSyncERP_download implements IService {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) {
        // 查询待导入ERP系统的数据
        MysqlQuery ds = new MysqlQuery(handle);
        ds.setMaximum(1);
        ds.add("select * from %s", "SyncERP");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo())
                .eq("Status_", SyncStatus.WAIT.ordinal())
                .build();

        // 按序号、日期及单别排序，每次只取一笔
        ds.add("order by It_,AppDate_,left(TBNo_,2) desc");
        ds.open();

        DataSet dataOut = new DataSet();
        if (!ds.eof()) {
            dataOut.setJson(ds.getString("DataIn_"));
            // These fields are set after setJson, so the rebuilt head carries the job's UID,
            // project, corp and lower-cased original alongside the stored fields.
            dataOut.head().setValue("_SyncUID_", ds.getString("UID_"));
            dataOut.head().setValue("_SyncProject_", ds.getString("ProjCode_"));
            dataOut.head().setValue("_SyncCorpNo_", ds.getString("CorpNo_"));
            dataOut.head().setValue("_SyncOriginal_",
                    OurInfoList.get(ds.getString("CorpNo_")).get().getOriginal_().name().toLowerCase());
            return dataOut.setState(1);
        } else {
            // An empty queue is not treated as an error: the state is still 1, and only the
            // message tells the caller there is nothing to sync.
            return dataOut.setMessage("没有需要同步的数据！").setState(1);
        }
    }
}
