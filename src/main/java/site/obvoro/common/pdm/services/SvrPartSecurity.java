package site.obvoro.common.pdm.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.TBType;

/**
 * The security codes (防伪码) of the products (partsecurity: Status_ 0 scanned in on a draft, 1 in
 * stock, 2 gone out, 3 scrapped; the document line that scanned it, <TB>No_/<TB>It_/<TB>Type_)
 * and their scans on document lines (transecurity).
 */
@Component
@Scope("prototype")
public class SvrPartSecurity extends CustomService {

    /**
     * The codes scanned on line It_ of document TBNo_ (on all its lines without It_; only those of
     * PartCode_ when given); Sort_: latest first.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("单号不允许为空！", !headIn.hasValue("TBNo_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select t.TBNo_,t.It_,t.PartCode_,t.SecurityCode_,t.Final_,pi.Desc_,pi.Spec_,pi.Unit_ from %s t", "transecurity");
        ds.add("left join %s pi on pi.CorpNo_=t.CorpNo_ and pi.Code_=t.PartCode_", "PartInfo");
        SqlWhere where = ds.addWhere().eq("t.CorpNo_", getCorpNo()).eq("t.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            where.eq("t.It_", headIn.getInt("It_"));
        if (headIn.hasValue("PartCode_"))
            where.eq("t.PartCode_", headIn.getString("PartCode_"));
        where.build();
        ds.add(headIn.getBoolean("Sort_") ? "order by t.UID_ desc" : "order by t.UID_");
        dataOut().appendDataSet(ds.open());
        return true;
    }

    /** The codes of product PartCode_ in warehouse CWCode_ of status Status_, found by SecurityCode_. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select s.SecurityCode_,s.PartCode_,s.CWCode_,s.Status_,pi.Desc_,pi.Spec_,pi.Unit_ from %s s", "partsecurity");
        ds.add("left join %s pi on pi.CorpNo_=s.CorpNo_ and pi.Code_=s.PartCode_", "PartInfo");
        SqlWhere where = ds.addWhere().eq("s.CorpNo_", getCorpNo());
        if (headIn.hasValue("Status_"))
            where.eq("s.Status_", headIn.getInt("Status_"));
        for (String field : new String[] { "PartCode_", "CWCode_" })
            if (headIn.hasValue(field))
                where.eq("s." + field, headIn.getString(field));
        if (headIn.hasValue("SecurityCode_"))
            where.like("s.SecurityCode_", headIn.getString("SecurityCode_"), LinkOptionEnum.All);
        where.build();
        ds.add("order by s.SecurityCode_");
        dataOut().appendDataSet(ds.open());
        return true;
    }

    /**
     * Line It_ of document TBNo_ (of kind TB_) is deleted: its scans go, its codes are let go, and
     * the scans and codes of the lines after it follow them down one number.
     */
    public boolean changeSecurityIt() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        String tb = headIn.getString("TB_");
        DataValidateException.stopRun("单号不允许为空！", tbNo.isEmpty());
        DataValidateException.stopRun("单据类别不正确！", TBType.of(tb) == null);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery scans = new MysqlQuery(this);
            scans.add("select * from %s", "transecurity");
            scans.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            scans.add("and It_>=?").sql().addParams(List.of(it));
            scans.open();
            while (scans.fetch()) {
                if (scans.getInt("It_") == it) {
                    scans.delete();
                } else {
                    scans.setValue("It_", scans.getInt("It_") - 1);
                    scans.post();
                }
            }

            String no = tb + "No_", line = tb + "It_", type = tb + "Type_";
            MysqlQuery codes = new MysqlQuery(this);
            codes.add("select * from %s", "partsecurity");
            codes.addWhere().eq("CorpNo_", getCorpNo()).eq(no, tbNo).build();
            codes.add("and " + line + ">=?").sql().addParams(List.of(it));
            codes.open();
            // a kind of document that takes codes both in and out says which on the code (<TB>Type_)
            boolean typed = codes.fields().exists(type);
            while (codes.fetch()) {
                if (codes.getInt(line) == it) {
                    if (typed && "in".equals(codes.getString(type)))
                        codes.setValue("PartCode_", "").setValue("CWCode_", "");
                    if (typed)
                        codes.setValue(type, "");
                    codes.setValue(no, "").setValue(line, 0);
                } else
                    codes.setValue(line, codes.getInt(line) - 1);
                codes.setValue("UpdateUser_", getUserCode()).setValue("UpdateDate_", new Datetime());
                codes.post();
            }
            tx.commit();
        }
        return true;
    }

}
