package site.obvoro.common.stock.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.cache.UserList;

/** The history of stock adjustments (TranHAE). */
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

}
