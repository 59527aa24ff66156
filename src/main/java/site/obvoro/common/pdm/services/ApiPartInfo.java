package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;

@Component
@Scope("prototype")
public class ApiPartInfo {

    /** The product PartCode_ of the caller's corp: its PartInfo row (Classify_ ...), none when not found. */
    public DataSet openSinglePart(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("Code_", headIn.getString("PartCode_"));
        f.add("select * from %s", "PartInfo");
        return f.open();
    }

}
