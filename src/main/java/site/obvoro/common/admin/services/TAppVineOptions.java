/*
 * Creates or updates one corp option in VineOptions. The row is looked up by corp and code,
 * appended with those key fields when absent, then its name and value are overwritten and posted.
 */
package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** The corps' options (系统参数), in VineOptions. */
@Component
@Scope("prototype")
public class TAppVineOptions extends CustomService {

    /** Sets option Code_ (named Name_) of corp CorpNo_ to Value_. */
    public boolean saveOption() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // The corp comes from the input head, not from the session, so a caller can set an option
        // of a corp other than its own.
        f.byField("CorpNo_", headIn.getString("CorpNo_"));
        f.byField("Code_", headIn.getString("Code_"));
        f.add("select * from %s", "VineOptions");
        MysqlQuery ds = f.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", headIn.getString("CorpNo_"));
            ds.setValue("Code_", headIn.getString("Code_"));
        }
        // A repeated call with the same corp and code edits the row it finds rather than adding
        // another, so the last name and value win.
        ds.setValue("Name_", headIn.getString("Name_"));
        ds.setValue("Value_", headIn.getString("Value_"));
        ds.post();
        return true;
    }

}
