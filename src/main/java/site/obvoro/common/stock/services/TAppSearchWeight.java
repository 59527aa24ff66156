/*
 * Sums the weight of shipped goods, each line weighing its quantity times the product's unit
 * weight, over a union of confirmed sales invoice lines and BE export lines. Both public methods
 * build the same inner union through the two addLines overloads and wrap it in an outer query that
 * joins customer short names. searchWeight totals that union per customer, and searchWeightDetail
 * lists its lines. The ? values are added in the order the placeholders appear, so the union must
 * be added before the outer join's corp value.
 */
package site.obvoro.common.stock.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * The weight of the goods shipped to customers: confirmed sales (TranB1H/TranB1B) and export sales
 * (TranB2H/TranB2B, BE) by document date and product class, the quantity times PartInfo.Weight_.
 */
@Component
@Scope("prototype")
public class TAppSearchWeight extends CustomService {

    /** Per customer: the weight shipped (WeightTotal) and the number of documents (Total). */
    public boolean searchWeight() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select t.CusCode_,ifnull(c.ShortName_,'') as CusName,");
        // Counting distinct TBNo_ gives the number of documents per customer, not of lines: a
        // document of three lines counts once.
        ds.add("sum(t.WeightTotal) as WeightTotal,count(distinct t.TBNo_) as Total from (");
        addLines(ds, headIn);
        ds.add(") t left join %s c on c.CorpNo_=? and c.Code_=t.CusCode_", "cusinfo");
        // Added after addLines, so this corp value follows the union's own parameters, matching
        // the order of the placeholders.
        ds.sql().addParams(List.of(getCorpNo()));
        ds.add("group by t.CusCode_,c.ShortName_ order by WeightTotal desc,t.CusCode_");
        // MaxRecord_ caps the number of customers returned, heaviest first by the order above.
        if (headIn.hasValue("MaxRecord_"))
            ds.sql().setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(ds.open());
        return true;
    }

    /** The document lines behind searchWeight, with the weight of each (WeightTotal). */
    public boolean searchWeightDetail() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select t.*,ifnull(c.ShortName_,'') as CusName from (");
        addLines(ds, dataIn().head());
        ds.add(") t left join %s c on c.CorpNo_=? and c.Code_=t.CusCode_", "cusinfo");
        ds.sql().addParams(List.of(getCorpNo()));
        ds.add("order by t.TBDate_,t.TBNo_,t.It_");
        dataOut().appendDataSet(ds.open());
        return true;
    }

    private void addLines(MysqlQuery ds, DataRow headIn) {
        // TranB1H lines are taken whatever their TB_, export lines only when TB_ is BE; union all
        // keeps duplicate rows, so every line counts.
        addLines(ds, headIn, "TranB1H", "TranB1B", null);
        ds.add("union all");
        addLines(ds, headIn, "TranB2H", "TranB2B", "BE");
    }

    private void addLines(MysqlQuery ds, DataRow headIn, String tableH, String tableB, String tb) {
        ds.add("select h.TBNo_,h.TBDate_,h.CusCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,");
        // Example: 4 units of a product weighing 2.5 give WeightTotal 10; the inner join on
        // PartInfo leaves out lines whose product is not found.
        ds.add("pi.Weight_,b.Num_*pi.Weight_ as WeightTotal");
        ds.add("from %s h", tableH);
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", tableB);
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        SqlWhere where = ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.Status_", 1);
        if (tb != null)
            where.eq("h.TB_", tb);
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        where.build();
        // Both date bounds are inclusive and come after the built where clause, so they begin with
        // and.
        if (headIn.hasValue("TBDate_From"))
            ds.add("and h.TBDate_>=?").sql().addParams(List.of(headIn.getFastDate("TBDate_From")));
        if (headIn.hasValue("TBDate_To"))
            ds.add("and h.TBDate_<=?").sql().addParams(List.of(headIn.getFastDate("TBDate_To")));
    }

}
