package site.obvoro.common.stock.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.cache.UserList;

/**
 * Quick stock adjustment (快速调整库存): the products' stock to count, the history of stock
 * adjustments (TranHAE), and the stock of the lots by grade.
 */
@Component
@Scope("prototype")
public class TAppTranHA extends CustomService {

    /**
     * The adjustments of Type_ made between AppDate_From and AppDate_To, by warehouse, document and
     * product: a gain as ProfitNum, a loss as LossNum, priced at the product's cost (OriUP_) and
     * purchase price (InUP_).
     */
    public boolean DownloadDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.PartCode_,ifnull(pi.Desc_,'') as Desc_,ifnull(pi.Spec_,'') as Spec_,");
        ds.add("ifnull(pi.Unit_,'') as Unit_,h.CWCode_,ifnull(pi.CostUP_,0) as OriUP_,ifnull(pi.InUP_,0) as InUP_,");
        ds.add("h.Num_,h.AppUser_,h.AppDate_,h.Remark_");
        ds.add("from %s h", "TranHAE");
        ds.add("left join %s pi on pi.CorpNo_=h.CorpNo_ and pi.Code_=h.PartCode_", "PartInfo");
        SqlWhere where = ds.addWhere().eq("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("Type_"))
            where.eq("h.Type_", headIn.getInt("Type_"));
        if (headIn.hasValue("CWCode_"))
            where.eq("h.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("TBNo_"))
            where.like("h.TBNo_", headIn.getString("TBNo_"), LinkOptionEnum.All);
        if (headIn.hasValue("Desc_"))
            where.like("pi.Desc_", headIn.getString("Desc_"), LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("pi.Spec_", headIn.getString("Spec_"), LinkOptionEnum.All);
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("h.PartCode_", text, LinkOptionEnum.All).or().like("pi.Desc_", text, LinkOptionEnum.All)
                    .or().like("pi.Spec_", text, LinkOptionEnum.All);
        }
        where.build();
        if (headIn.hasValue("AppDate_From"))
            ds.add("and h.AppDate_>=?").sql().addParams(List.of(headIn.getFastDate("AppDate_From")));
        if (headIn.hasValue("AppDate_To"))
            ds.add("and h.AppDate_<date_add(?,interval 1 day)").sql()
                    .addParams(List.of(headIn.getFastDate("AppDate_To")));
        ds.add("order by h.AppDate_,h.UID_");
        DataSet dataOut = dataOut().appendDataSet(ds.open());
        for (DataRow row : dataOut.records()) {
            double num = row.getDouble("Num_");
            row.setValue("ProfitNum", num > 0 ? num : 0);
            row.setValue("LossNum", num < 0 ? -num : 0);
            row.setValue("AppName", UserList.getName(row.getString("AppUser_")));
        }
        return true;
    }

    /**
     * The products to count: Code_, Brand_, Class1_..3_, Desc_, Spec_, Unit_, BarCode_, Remark_,
     * the book stock OldStock_ (of warehouse CWCode_ this month, else of all warehouses), the
     * counted stock CurWHStock_ (the book stock until counted) and diff. Search: Brand_,
     * Class1_..3_, WHCode_ (the product's default warehouse), SearchText_, StockIndex_ (1 stock not
     * zero, 2 below zero), Classify_ (1 leaves out sub-items), MaxRecord_.
     */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        boolean byCW = headIn.hasValue("CWCode_");
        String stock = byCW ? "ifnull(sn.Stock_,0)" : "ifnull(ps.Stock_,0)";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pi.Code_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_,");
        ds.add("pi.Barcode_ as BarCode_,pi.Remark_,%s as OldStock_ from %s pi", stock, "PartInfo");
        if (byCW) {
            ds.add("left join %s sn on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_ and sn.CWCode_=? and sn.YM_=?",
                    "StockNum");
            ds.sql().addParams(List.of(headIn.getString("CWCode_"), new Datetime().getYearMonth()));
        } else {
            ds.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        }
        SqlWhere where = ds.addWhere().eq("pi.CorpNo_", getCorpNo()).neq("pi.Used_", 2);
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        if (headIn.hasValue("WHCode_"))
            where.eq("pi.DefaultCW_", headIn.getString("WHCode_"));
        if (headIn.getInt("Classify_") == 1)
            where.neq("pi.Classify_", 2);
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("pi.Code_", text, LinkOptionEnum.All).or().like("pi.Desc_", text, LinkOptionEnum.All)
                    .or().like("pi.Spec_", text, LinkOptionEnum.All).or().like("pi.Barcode_", text, LinkOptionEnum.All);
        }
        where.build();
        if (headIn.getInt("StockIndex_") == 1)
            ds.add("and %s<>0", stock);
        else if (headIn.getInt("StockIndex_") == 2)
            ds.add("and %s<0", stock);
        ds.add("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        if (headIn.hasValue("MaxRecord_"))
            ds.sql().setMaximum(headIn.getInt("MaxRecord_"));
        DataSet dataOut = dataOut().appendDataSet(ds.open());
        for (DataRow row : dataOut.records()) {
            row.setValue("CurWHStock_", row.getDouble("OldStock_"));
            row.setValue("diff", 0);
        }
        return true;
    }

    /**
     * The effective lot movements (t_lotno_detail) with the grade of their lot (Reject_, 0 none):
     * with isTotal, the stock per product (Code_, Desc_, Spec_), grade and warehouse (Num_); else each
     * movement (Code_, Desc_, Spec_, TBNo_, LotNo_, CWCode_, Num_, Type_, Reject_). Search: SearchText_,
     * Desc_, Spec_, CWCode_, Reject_, MaxRecord_.
     */
    public boolean searchRejectNumTotal() {
        DataRow headIn = dataIn().head();
        boolean total = headIn.getBoolean("isTotal");
        String reject = "ifnull(pd.Reject_,0)";
        MysqlQuery ds = new MysqlQuery(this);
        if (total)
            ds.add("select d.PartCode_ as Code_,pi.Desc_,pi.Spec_,%s as Reject_,d.CWCode_,sum(if(d.Type_=0,d.Num_,-d.Num_)) as Num_",
                    reject);
        else
            ds.add("select d.PartCode_ as Code_,pi.Desc_,pi.Spec_,d.TBNo_,d.LotNo_,d.CWCode_,d.Num_,d.Type_,%s as Reject_",
                    reject);
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s pi on pi.CorpNo_=d.CorpNo_ and pi.Code_=d.PartCode_", "PartInfo");
        ds.add("left join %s pd on pd.CorpNo_=d.CorpNo_ and pd.PartCode_=d.PartCode_ and pd.LotNo_=d.LotNo_",
                "t_proday_detail");
        SqlWhere where = ds.addWhere().eq("d.CorpNo_", getCorpNo()).eq("d.Final_", true);
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("pi.Code_", text, LinkOptionEnum.All).or().like("pi.Desc_", text, LinkOptionEnum.All)
                    .or().like("pi.Spec_", text, LinkOptionEnum.All);
        }
        if (headIn.hasValue("Desc_"))
            where.like("pi.Desc_", headIn.getString("Desc_"), LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("pi.Spec_", headIn.getString("Spec_"), LinkOptionEnum.All);
        if (headIn.hasValue("CWCode_"))
            where.eq("d.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("Reject_"))
            where.eq(reject, headIn.getInt("Reject_"));
        where.build();
        if (total)
            ds.add("group by d.PartCode_,%s,d.CWCode_ order by d.PartCode_,d.CWCode_", reject);
        else
            ds.add("order by d.TBDate_,d.UID_");
        if (headIn.hasValue("MaxRecord_"))
            ds.sql().setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(ds.open());
        return true;
    }

}
