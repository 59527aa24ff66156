package site.obvoro.common.stock.services;

import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.core.TBType;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.core.DataRow;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;
import site.obvoro.common.core.other.DocumentLock;
import site.obvoro.common.core.other.TBNoNotFindException;

/** 进货单与退货单 (AB, BG), in TranA2H. */
@Component
@Scope("prototype")
public class TAppTranAB extends CustomService {

    /** Locks the documents the ERP audited (head Status_ true), or frees them. */
    public boolean updateLock() throws TBNoNotFindException {
        return DocumentLock.update(this, "TranA2H");
    }

    /**
     * The lines of the effective receipts (进货单) to take into an other issue (其它出库单): by dates
     * (TBDate_From, TBDate_To), number (TBNo_), a text in the product's code, description or
     * specification (SearchText_), product kind (PartType_) and supplier (SupCode_); with the
     * supplier's name, the product's cost price, kind and the stock of the line's warehouse (Stock_).
     */
    public boolean SearchABToBO() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.AB.name());
        f.byField("h.Final_", true);
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("SupCode_"))
            f.byField("h.SupCode_", headIn.getString("SupCode_"));
        if (headIn.hasValue("PartType_"))
            f.byField("pi.PartType_", headIn.getString("PartType_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "b.PartCode_", "b.Desc_", "b.Spec_" }, headIn.getString("SearchText_"));
        f.add("select h.TBNo_,h.TBDate_,h.SupCode_,h.ManageNo_,s.ShortName_ as SupName_,b.It_,b.PartCode_,b.Desc_,");
        f.add("b.Spec_,b.Unit_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.CWCode_,b.Remark_,pi.CostUP_,pi.PartType_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2H", "TranA2B");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SupCode_", "supinfo");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        MysqlQuery ds = f.open();
        while (ds.fetch())
            ds.setValue("Stock_", GetStockDetail.getStockNum(this, ds.getString("PartCode_"), ds.getString("CWCode_")));
        dataOut().appendDataSet(ds);
        return true;
    }

}
