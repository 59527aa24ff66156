package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.core.TBType;
import site.obvoro.stock.lotNo.LotNo_BE;

/** 零售单 (BE, TranB2H). */
@Component
@Scope("prototype")
public class TAppTranBE extends CustomService {

    /** Makes the document TBNo_ effective (Status_ 1) or takes it back to draft (0), its lots with it. */
    public boolean update_status() throws ServiceException, DataException {
        LotNo_BE bean = Application.getBean(this, LotNo_BE.class);
        return TradeLotStatus.update(this, dataIn().head(), "TranB2H", "TranB2B", bean, bean::updateNum_Status);
    }

    /**
     * The lines of the confirmed retail sales, for taking into another document. Search:
     * TBDate_From/TBDate_To, TBNo_, CusCode_, WHCode_ (the sales' warehouse).
     */
    public boolean SearchBEInfo() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.BE.name());
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        for (String field : new String[] { "TBNo_", "CusCode_", "WHCode_" })
            if (headIn.hasValue(field))
                f.byField("h." + field, headIn.getString(field));
        f.add("select h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.SpareNum_,");
        f.add("b.OriUP_,b.OriAmount_,b.Remark_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2H", "TranB2B");
        f.setOrderText("order by h.TBDate_,b.TBNo_,b.It_");
        dataOut().appendDataSet(f.open());
        return true;
    }

}
