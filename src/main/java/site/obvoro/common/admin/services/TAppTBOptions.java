package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** The options of each kind of document (单据参数) of a corp, in TBOptions. */
@Component
@Scope("prototype")
public class TAppTBOptions extends CustomService {

    /** The department new documents of the kind TB_ belong to (DeptCode_), empty when none is set. */
    public boolean DeptDefault() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TB_", dataIn().head().getString("TB_"));
        f.add("select DeptCode_ from %s", "TBOptions");
        MysqlQuery ds = f.open();
        dataOut().head().setValue("DeptCode_", ds.eof() ? "" : ds.getString("DeptCode_"));
        return true;
    }

}
