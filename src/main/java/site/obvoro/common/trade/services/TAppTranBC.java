package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;
import site.obvoro.common.core.other.DocumentLock;
import site.obvoro.common.core.other.TBNoNotFindException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.BuildQuery;
import site.obvoro.common.core.TBType;

/** 销货单 (BC, TranB1H). */
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService {

    /** Locks the documents the ERP audited (head Status_ true), or frees them. */
    public boolean updateLock() throws TBNoNotFindException {
        return DocumentLock.update(this, "TranB1H");
    }

    /**
     * The lines of the confirmed sales (销售单), for taking into another document. Search:
     * TBDate_From/TBDate_To, TBNo_, CusCode_.
     */
    public boolean searchBCInfo() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.BC.name());
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        for (String field : new String[] { "TBNo_", "CusCode_" })
            if (headIn.hasValue(field))
                f.byField("h." + field, headIn.getString(field));
        f.add("select h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,");
        f.add("b.OriUP_,b.OriAmount_,b.Remark_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1H", "TranB1B");
        f.setOrderText("order by h.TBDate_,b.TBNo_,b.It_");
        dataOut().appendDataSet(f.open());
        return true;
    }

}
