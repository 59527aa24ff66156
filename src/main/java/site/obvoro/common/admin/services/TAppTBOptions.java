package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/**
 * The options of each kind of document (单据参数) of a corp, in TBOptions: the default department,
 * whether drafts may be printed, and the sign-off workflow (签核).
 */
@Component
@Scope("prototype")
public class TAppTBOptions extends CustomService {

    /** The department new documents of the kind TB_ belong to (DeptCode_), empty when none is set. */
    public boolean DeptDefault() {
        MysqlQuery ds = open(dataIn().head().getString("TB_"));
        dataOut().head().setValue("DeptCode_", ds.eof() ? "" : ds.getString("DeptCode_"));
        return true;
    }

    /** Whether drafts of the kind TB_ may be printed (AllowDraftPrint_); they may unless set off. */
    public boolean GetAllowDraftPrint() {
        MysqlQuery ds = open(dataIn().head().getString("TB_"));
        dataOut().head().setValue("AllowDraftPrint_", ds.eof() || ds.getBoolean("AllowDraftPrint_"));
        return true;
    }

    /** Whether documents of the kind tb go through the sign-off workflow (WorkFlowEnabled_). */
    public boolean workflowEnabled() {
        MysqlQuery ds = open(dataIn().head().getString("tb"));
        dataOut().head().setValue("WorkFlowEnabled_", !ds.eof() && ds.getBoolean("WorkFlowEnabled_"));
        return true;
    }

    /**
     * Where the lot numbers of documents of the kind tb come from (LotNoSource_): 2 the order number,
     * 3 the management number, else (1, when none is set) the lot number itself.
     */
    public boolean getLotNoSource() {
        MysqlQuery ds = open(dataIn().head().getString("tb"));
        dataOut().head().setValue("LotNoSource_", ds.eof() ? 1 : ds.getInt("LotNoSource_"));
        return true;
    }

    private MysqlQuery open(String tb) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TB_", tb);
        f.add("select * from %s", "TBOptions");
        return f.open();
    }

}
