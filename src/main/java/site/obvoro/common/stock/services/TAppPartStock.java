package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.plugins.CorpConfig;

@Component
@Scope("prototype")
public class TAppPartStock extends CustomService {

    /** The enabled warehouses in their order; with warehouse access on, those the user may use. */
    public boolean GetDfPartCWList() {
        BuildQuery f = new BuildQuery(this);
        f.byField("sl.CorpNo_", getCorpNo());
        f.byField("sl.Disable_", false);
        f.add("select sl.CWCode_,sl.Remark_,sl.Default_ from %s sl", "stockcwlist");
        if (CorpConfig.enableWHAccess(this)) {
            f.add("inner join %s wh on wh.CorpNo_=sl.CorpNo_ and wh.CWCode_=sl.CWCode_", "WHAccess");
            f.byField("wh.UserCode_", getUserCode());
        }
        f.setOrderText("order by sl.It_,sl.CWCode_");
        dataOut().appendDataSet(f.open());
        return true;
    }

    /**
     * Products to choose from, with their total stock: by brand, classes and a text found in code,
     * name, spec or barcodes; Stock_ true keeps those whose stock is not zero.
     */
    public boolean SelectProduct() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", getCorpNo());
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                f.byField("pi." + field, headIn.getString(field));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.Barcode_" },
                    headIn.getString("SearchText_"));
        if (headIn.getBoolean("Stock_"))
            f.byParam("ifnull(ps.Stock_,0)<>0");
        f.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        f.add("ifnull(ps.Stock_,0) as Stock_ from %s pi", "PartInfo");
        f.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        f.setOrderText("order by pi.Code_");
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(f.open());
        return true;
    }

}
