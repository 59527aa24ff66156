/*
 * Maintains and queries the per-corporation list of parts exempt from scanning, stored in
 * PartWithoutScan. SaveWithoutScan walks the input rows and uses each row's Control flag to add or
 * remove the part's record. SearchWithoutScan joins the list with PartInfo, applies optional head
 * filters and appends the result to dataOut. Prototype scope makes Spring create a new instance on
 * each lookup.
 */
package site.obvoro.stock.scan;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.pdm.PdmTools;

@Component
@Scope("prototype")
public class TAppPartWithoutScan extends CustomService {

    /**
     * Control 0 deletes an existing record and 1 inserts a missing one; any other value, or a
     * record already in the requested state, changes nothing. A repeated part code with Control 1
     * finds the row just inserted and is skipped. Always returns true.
     */
    public boolean SaveWithoutScan() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        dataIn().first();
        while (!dataIn().eof()) {
            String PartCode = dataIn().getString("PartCode_");
            // Clearing before each row keeps the previous part's SQL and conditions from piling
            // up.
            cdsTmp.clear();
            cdsTmp.add("select * from %s", "PartWithoutScan");
            cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("PartCode_", PartCode).build();
            cdsTmp.open();
            if (!cdsTmp.eof()) {
                if (dataIn().getInt("Control") == 0)
                    cdsTmp.delete();
            } else {
                if (dataIn().getInt("Control") == 1) {
                    cdsTmp.append();
                    cdsTmp.setValue("CorpNo_", this.getCorpNo());
                    cdsTmp.setValue("PartCode_", PartCode);
                    cdsTmp.setValue("AppUser_", this.getUserCode());
                    cdsTmp.setValue("AppDate_", new Datetime());
                    cdsTmp.setValue("UpdateKey_", Utils.newGuid());
                    cdsTmp.post();
                }
            }
            // Without advancing, the loop would never reach eof.
            dataIn().next();
        }
        return true;
    }

    public boolean SearchWithoutScan() {

        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // The corporation filter is always applied; every other filter depends on a head value
        // being present.
        f.byField("pw.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.Code_", "pi.Desc_", "pi.PYCode_", "pi.Spec_", "pi.Barcode_", "pi.IDCode_", "pi.BoxCode_", "pi.OldBarcode_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("PushMonth_"))
            f.byField("pi.PushMonth_", headIn.getInt("PushMonth_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // With user accreditation on, only parts whose ObjType_ starts with an ObjCode_ granted to
        // the user remain; for example, ObjCode_ 01 admits ObjType_ 0103.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.add("select pi.CorpNo_,pw.CorpNo_,pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_ from %s pw ", "PartWithoutScan");
        f.add("inner join %s pi on pw.CorpNo_=pi.CorpNo_ and pw.PartCode_=pi.Code_", "PartInfo");
        // Text columns are compared under gbk, then Code_ breaks ties.
        f.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),pi.Code_");
        MysqlQuery cdsTmp = f.open();
        // Rows are appended, so anything already in dataOut is kept ahead of them.
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }
}
