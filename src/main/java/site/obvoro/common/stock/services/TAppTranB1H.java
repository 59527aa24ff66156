package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** The sales invoices (TranB1H) as the packing of a picking list sees them. */
@Component
@Scope("prototype")
public class TAppTranB1H extends CustomService {

    /**
     * The products of the picking list SBNo_ that need no scanning (PartWithoutScan), with what the
     * invoices ship (Num_), what is still to pack (WaitNum_) and the boxes they are in (BoxNo_);
     * IDCode_ is the code the packing takes them by (the product code when it has none).
     */
    public boolean Search_TranWithoutScan() {
        String sbNo = dataIn().head().getString("SBNo_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.PartCode_,sum(b.Num_) as Num_,p.IDCode_,p.Brand_,p.Desc_,p.Spec_,p.Unit_,");
        ds.add("p.Class1_ as class1_,p.Class2_ as class2_,p.Class3_ as class3_,");
        ds.add("(select ifnull(sum(s.Num_),0) from %s s where s.CorpNo_=h.CorpNo_ and s.SBNo_=h.SBNo_", "ScanBCB");
        ds.add("and s.PartCode_=b.PartCode_) as ScanNum_,");
        ds.add("(select group_concat(distinct s.BoxNo_) from %s s where s.CorpNo_=h.CorpNo_ and s.SBNo_=h.SBNo_", "ScanBCB");
        ds.add("and s.PartCode_=b.PartCode_) as BoxNo_");
        ds.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1H", "TranB1B");
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.add("inner join %s w on w.CorpNo_=b.CorpNo_ and w.PartCode_=b.PartCode_", "PartWithoutScan");
        ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.SBNo_", sbNo).eq("h.Final_", true).build();
        ds.add("and b.UPControl_>-1 group by b.PartCode_,p.IDCode_,p.Brand_,p.Desc_,p.Spec_,p.Unit_,p.Class1_,");
        ds.add("p.Class2_,p.Class3_,h.CorpNo_,h.SBNo_ order by b.PartCode_");
        ds.open();
        for (DataRow row : ds.records()) {
            if (Utils.isEmpty(row.getString("IDCode_")))
                row.setValue("IDCode_", row.getString("PartCode_"));
            row.setValue("descSpec", (row.getString("Desc_") + " " + row.getString("Spec_")).trim());
            row.setValue("WaitNum_", row.getDouble("Num_") - row.getDouble("ScanNum_"));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

}
