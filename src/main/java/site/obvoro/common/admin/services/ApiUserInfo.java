/*
 * Lists the users of whichever corp the input head names, through one UserInfo query; the caller's
 * own corp plays no part.
 */
package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;

/**
 * Prototype scope gives each lookup from the container a fresh instance.
 */
@Component
@Scope("prototype")
public class ApiUserInfo {

    /** The users of the corp CorpNo_: Code_, Name_. */
    public DataSet loadList(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.add("select Code_,Name_ from %s", "UserInfo");
        f.byField("CorpNo_", headIn.getString("CorpNo_"));
        return f.open();
    }

}
