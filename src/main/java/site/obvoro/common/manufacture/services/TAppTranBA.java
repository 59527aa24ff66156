package site.obvoro.common.manufacture.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

@Component
@Scope("prototype")
public class TAppTranBA extends CustomService {

    /**
     * The receipts of lot LotNo_ that have taken effect (t_lotno_detail, in): for each, the product
     * PartCode_, the receiving document TBNo_, its warehouse CWCode_, Num_ and what has gone out of
     * it, UsedNum_.
     */
    public boolean downloadLotNo() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String lotNo = headIn.getString("LotNo_");
        DataValidateException.stopRun("批号不允许为空！", lotNo.isEmpty());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select PartCode_,LotNo_,TBNo_,TBDate_,CWCode_,Num_,UsedNum_ from %s", "t_lotno_detail");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("LotNo_", lotNo).eq("Type_", 0).eq("Final_", true).build();
        ds.add("order by TBDate_,UID_");
        dataOut().appendDataSet(ds.open());
        return true;
    }

}
