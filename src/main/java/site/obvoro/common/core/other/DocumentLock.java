package site.obvoro.common.core.other;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

/**
 * Locks the documents the ERP has audited, or frees them (updateLock of the document services):
 * head Status_ true locks, CorpNo_ names the corp; each line names a document TBNo_. Lock_ of the
 * document's head holds it.
 */
public class DocumentLock {

    public static boolean update(CustomService service, String table) throws TBNoNotFindException {
        DataSet dataIn = service.dataIn();
        boolean lock = dataIn.head().getBoolean("Status_");
        String corpNo = dataIn.head().getString("CorpNo_");
        try (Transaction tx = new Transaction(service)) {
            for (dataIn.first(); !dataIn.eof(); dataIn.next()) {
                String tbNo = dataIn.getString("TBNo_");
                MysqlQuery ds = new MysqlQuery(service);
                ds.add("select UID_,Lock_ from %s", table);
                ds.addWhere().eq("CorpNo_", corpNo).eq("TBNo_", tbNo).build();
                ds.open();
                if (ds.eof())
                    throw new TBNoNotFindException(tbNo);
                ds.setValue("Lock_", lock);
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

}
