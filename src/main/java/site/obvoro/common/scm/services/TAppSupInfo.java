/*
 * Lists, adds and changes a corp's suppliers in supinfo. Append and Modify both find their row
 * through the private open(code), filtered by the caller's corp, and copy the request head's
 * fields onto it. After the copy they reset the fields the caller must not choose: CorpNo_ always,
 * Code_ on Append, UID_ on Modify.
 */
package site.obvoro.common.scm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.core.other.NewCode;
import site.obvoro.common.scm.bo.SupNotFindException;

/** Suppliers (供应商资料), in supinfo. */
@Component
@Scope("prototype")
public class TAppSupInfo extends CustomService {

    /** The suppliers whose ERP code is ERPSupCode; Disable_ given keeps those of that state. */
    public boolean Download() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // Each filter is added only when headIn.exists reports the field. With neither field,
        // every supplier of the corp is returned, ordered by Code_.
        if (headIn.exists("ERPSupCode"))
            f.byField("ERPCode_", headIn.getString("ERPSupCode"));
        if (headIn.exists("Disable_"))
            f.byField("Disable_", headIn.getBoolean("Disable_"));
        f.add("select * from %s", "supinfo");
        f.setOrderText("order by Code_");
        dataOut().appendDataSet(f.open());
        return true;
    }

    /** A new supplier of the fields given, under a new code; answers Code_. */
    public boolean Append() {
        // Code "" only gives a dataset of supinfo's fields to append to. The new row's code comes
        // from NewCode instead.
        MysqlQuery ds = open("");
        String code = NewCode.of(this, "supinfo");
        ds.append();
        ds.current().copyValues(dataIn().head());
        // CorpNo_ and Code_ are set after copyValues so that values in the head can't replace
        // them.
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", code);
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        dataOut().head().setValue("Code_", code);
        return true;
    }

    /** Writes the fields given onto the supplier Code_. */
    public boolean Modify() throws SupNotFindException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery ds = open(code);
        if (ds.eof())
            throw new SupNotFindException(code);
        // UID_ is kept before the copy and set back after it, so a UID_ in the head can't change
        // which row is written.
        Object uid = ds.current().getValue("UID_");
        ds.edit();
        ds.current().copyValues(dataIn().head());
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("UID_", uid);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * Returns the open query, which is at eof when the corp has no supplier of that code.
     */
    private MysqlQuery open(String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supinfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        return ds.open();
    }

}
