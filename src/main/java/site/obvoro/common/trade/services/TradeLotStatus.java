package site.obvoro.common.trade.services;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.stock.lotNo.ILotNoImpl;

/** The status change of a trade document whose products may be kept by lots (批号). */
final class TradeLotStatus {

    /** What the document's lot handling does with its lots of a product (updateNum_Status). */
    interface LotMove {
        void apply(String tbNo, String partCode, int status) throws ServiceException, DataException;
    }

    private TradeLotStatus() {
    }

    /**
     * Makes document TBNo_ (its head and lines in those tables) effective (Status_ 1) or takes it
     * back to draft (Status_ 0); at the status it has, nothing changes. Going effective, the lots
     * chosen for each product kept by lots must add up to its lines (checkLotNo), and move with
     * status 1; going back they move with -1. A refusal leaves all as it was.
     */
    static boolean update(CustomService svr, DataRow headIn, String head, String body, ILotNoImpl bean, LotMove move)
            throws ServiceException, DataException {
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        DataValidateException.stopRun(String.format("单据状态 %d 不正确！", status), status != 0 && status != 1);
        try (Transaction tx = new Transaction(svr)) {
            MysqlQuery cdsHead = open(svr, head, tbNo);
            if (cdsHead.eof())
                throw new TBNoNotFindException(tbNo);
            if (cdsHead.getInt("Status_") == status)
                return true;
            Map<String, Double> parts = new LinkedHashMap<>();
            MysqlQuery cdsBody = open(svr, body, tbNo);
            while (cdsBody.fetch()) {
                if (bean.isUseLotNo(svr, cdsBody.getString("PartCode_")))
                    parts.merge(cdsBody.getString("PartCode_"), cdsBody.getDouble("Num_"), Double::sum);
                cdsBody.edit();
                cdsBody.setValue("Final_", status == 1);
                cdsBody.post();
            }
            for (Map.Entry<String, Double> part : parts.entrySet()) {
                if (status == 1)
                    bean.checkLotNo(svr, tbNo, part.getKey(), part.getValue());
                move.apply(tbNo, part.getKey(), status == 1 ? 1 : -1);
            }
            cdsHead.edit();
            cdsHead.setValue("Status_", status);
            cdsHead.setValue("Final_", status == 1);
            cdsHead.post();
            tx.commit();
        }
        return true;
    }

    private static MysqlQuery open(CustomService svr, String table, String tbNo) {
        MysqlQuery ds = new MysqlQuery(svr);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", svr.getCorpNo()).eq("TBNo_", tbNo).build();
        return ds.open();
    }

}
