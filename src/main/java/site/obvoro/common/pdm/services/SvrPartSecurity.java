package site.obvoro.common.pdm.services;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * The security codes (防伪码) of products (partsecurity: Status_ 1 in stock, 3 gone out; the document
 * line holding a code, such as BRNo_/BRIt_ of a loss document) and the codes scanned on the lines of
 * documents (transecurity).
 */
@Component
@Scope("prototype")
public class SvrPartSecurity extends CustomService {

    /** The codes scanned on line It_ of document TBNo_, with their product; Sort_: the last scanned first. */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("单号不允许为空！", !headIn.hasValue("TBNo_"));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select t.TBNo_,t.It_,t.PartCode_,t.SecurityCode_,t.Final_,pi.Desc_,pi.Spec_,pi.Unit_ from %s t",
                "transecurity");
        ds.add("left join %s pi on pi.CorpNo_=t.CorpNo_ and pi.Code_=t.PartCode_", "PartInfo");
        ds.addWhere().eq("t.CorpNo_", getCorpNo()).eq("t.TBNo_", headIn.getString("TBNo_"))
                .eq("t.It_", headIn.getInt("It_")).build();
        ds.add(headIn.getBoolean("Sort_") ? "order by t.UID_ desc" : "order by t.UID_");
        dataOut().appendDataSet(ds.open());
        return true;
    }

    /** The codes of product PartCode_ in warehouse CWCode_ with Status_, whose code contains SecurityCode_. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select s.SecurityCode_,s.PartCode_,s.CWCode_,s.Status_,pi.Desc_,pi.Spec_,pi.Unit_ from %s s",
                "partsecurity");
        ds.add("left join %s pi on pi.CorpNo_=s.CorpNo_ and pi.Code_=s.PartCode_", "PartInfo");
        var where = ds.addWhere().eq("s.CorpNo_", getCorpNo());
        if (headIn.hasValue("PartCode_"))
            where.eq("s.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("CWCode_"))
            where.eq("s.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("Status_"))
            where.eq("s.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("SecurityCode_"))
            where.like("s.SecurityCode_", headIn.getString("SecurityCode_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        ds.add("order by s.SecurityCode_");
        dataOut().appendDataSet(ds.open());
        return true;
    }

    /**
     * Line It_ of the draft document TBNo_ (of kind TB_) is taken out: the codes scanned on it are
     * given back (no longer held by the line, their scans removed).
     */
    public boolean changeSecurityIt() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tb = headIn.getString("TB_");
        DataValidateException.stopRun("单据类别错误！", !tb.matches("[A-Z]{2}"));
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        SqlQuery.executeUpdate(String.format("update %s set %sNo_='',%sIt_=0,UpdateUser_=?,UpdateDate_=now()"
                + " where CorpNo_=? and %sNo_=? and %sIt_=?", "partsecurity", tb, tb, tb, tb),
                List.of(getUserCode(), getCorpNo(), tbNo, it));
        SqlQuery.executeUpdate(String.format("delete from %s where CorpNo_=? and TBNo_=? and It_=? and Final_=0",
                "transecurity"), List.of(getCorpNo(), tbNo, it));
        return true;
    }

}
