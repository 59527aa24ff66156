package site.obvoro.common.pdm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppPartInfo extends CustomService {

    /** The product of the code Code_: its PartInfo row, none when there is no such product. */
    public boolean download_PartInfo() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", dataIn().head().getString("Code_"));
        f.add("select * from %s", "PartInfo");
        dataOut().appendDataSet(f.open());
        return true;
    }

}
