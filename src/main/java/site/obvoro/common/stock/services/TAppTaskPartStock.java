package site.obvoro.common.stock.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.mis.core.CustomService;

/** The stock module's tasks on the stock of the products (PartStock). */
@Component
@Scope("prototype")
public class TAppTaskPartStock extends CustomService {

    /**
     * MRP量及可用库存回算: works out again, for every product of the corp, what confirmed sales orders
     * (OD) still have to ship (OrdNum_), what confirmed purchase lines still have to bring in
     * (PurNum_), and the stock left available beside the orders (AvaiStock_ = Stock_ - OrdNum_), in
     * all warehouses (PartStock) and in each warehouse this month (StockNum). The head answers the
     * number of products worked on (Total_).
     */
    public boolean calMrpNum() {
        String corpNo = getCorpNo();
        String orders = "select b.CWCode_,b.PartCode_,sum(b.Num_-b.OutNum_) as Num_ from OrdB b"
                + " inner join OrdH h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_"
                + " where b.CorpNo_=? and h.TB_='OD' and b.Final_=1 and b.Finish_=0 and b.Num_>b.OutNum_";
        String purchases = "select b.PartCode_,sum(b.Num_-b.InNum_) as Num_ from PurB b"
                + " where b.CorpNo_=? and b.Final_=1 and b.Finish_=0 and b.Num_>b.InNum_ group by b.PartCode_";
        int total = SqlQuery.executeUpdate("update PartStock ps"
                + " left join (" + orders + " group by b.PartCode_) o on o.PartCode_=ps.Code_"
                + " left join (" + purchases + ") p on p.PartCode_=ps.Code_"
                + " set ps.OrdNum_=ifnull(o.Num_,0),ps.PurNum_=ifnull(p.Num_,0),ps.AvaiStock_=ps.Stock_-ifnull(o.Num_,0)"
                + " where ps.CorpNo_=?", List.of(corpNo, corpNo, corpNo));
        SqlQuery.executeUpdate("update StockNum sn"
                + " left join (" + orders + " group by b.CWCode_,b.PartCode_) o on o.PartCode_=sn.PartCode_"
                + " and o.CWCode_=sn.CWCode_"
                + " set sn.AvaiStock_=sn.Stock_-ifnull(o.Num_,0) where sn.CorpNo_=? and sn.YM_=?",
                List.of(corpNo, corpNo, new FastDate().getYearMonth()));
        dataOut().head().setValue("Total_", total);
        return true;
    }

}
