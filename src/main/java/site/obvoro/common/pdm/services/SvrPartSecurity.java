package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * The security codes (防伪码) of the products: partsecurity holds each code, its product, warehouse
 * and the transfer line it is bound to (AHNo_, AHIt_); transecurity the codes scanned on the lines
 * of the documents.
 */
@Component
@Scope("prototype")
public class SvrPartSecurity extends CustomService {

    /**
     * The line It_ of document TBNo_ (kind TB_) is deleted: the codes scanned on it are let go, and
     * those of the lines after it follow their line, which moves up one.
     */
    public boolean changeSecurityIt() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tb = headIn.getString("TB_");
        DataValidateException.stopRun("单据类别不正确！", !tb.matches("[A-Z]{2}"));
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField(tb + "No_", tbNo);
        f.byParam(tb + "It_>=?", it);
        f.add("select * from %s", "partsecurity");
        MysqlQuery codes = f.open();
        while (codes.fetch()) {
            int line = codes.getInt(tb + "It_");
            codes.edit();
            codes.setValue(tb + "No_", line == it ? "" : tbNo);
            codes.setValue(tb + "It_", line == it ? 0 : line - 1);
            codes.setValue("UpdateUser_", getUserCode());
            codes.setValue("UpdateDate_", new Datetime());
            codes.post();
        }
        BuildQuery t = new BuildQuery(this);
        t.byField("CorpNo_", getCorpNo());
        t.byField("TBNo_", tbNo);
        t.byParam("It_>=?", it);
        t.add("select * from %s", "transecurity");
        MysqlQuery scans = t.open();
        while (scans.fetch()) {
            if (scans.getInt("It_") == it) {
                scans.delete();
                continue;
            }
            scans.edit();
            scans.setValue("It_", scans.getInt("It_") - 1);
            scans.post();
        }
        return true;
    }

    /** The codes scanned on line It_ of document TBNo_ (all its lines without It_), with their product. */
    public boolean download() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("t.CorpNo_", getCorpNo());
        f.byField("t.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("t.It_", headIn.getInt("It_"));
        f.add("select t.TBNo_,t.It_,t.PartCode_,t.SecurityCode_,t.Final_,p.Desc_,p.Spec_,p.Unit_ from %s t", "transecurity");
        f.add("left join %s p on p.CorpNo_=t.CorpNo_ and p.Code_=t.PartCode_", "PartInfo");
        f.setOrderText(headIn.getBoolean("Sort_") ? "order by t.UID_ desc" : "order by t.UID_");
        dataOut().appendDataSet(f.open());
        return true;
    }

    /** The codes of product PartCode_ in warehouse CWCode_ of status Status_ not bound to a transfer, found by SecurityCode_. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("s.CorpNo_", getCorpNo());
        for (String field : new String[] { "PartCode_", "CWCode_", "Status_" })
            if (headIn.hasValue(field))
                f.byField("s." + field, headIn.getString(field));
        if (headIn.hasValue("SecurityCode_"))
            f.byLink(new String[] { "s.SecurityCode_" }, headIn.getString("SecurityCode_"));
        f.byParam("s.AHNo_=''");
        f.add("select s.SecurityCode_,s.PartCode_,s.CWCode_,s.Status_,p.Desc_,p.Spec_,p.Unit_ from %s s", "partsecurity");
        f.add("left join %s p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_", "PartInfo");
        f.setOrderText("order by s.SecurityCode_");
        dataOut().appendDataSet(f.open());
        return true;
    }

}
