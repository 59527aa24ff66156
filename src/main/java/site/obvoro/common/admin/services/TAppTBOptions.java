package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * The corp's settings per kind of document (单据参数, TBOptions): the default department, whether
 * drafts may be printed, and the sign-off workflow (签核) with its class and checking user.
 */
@Component
@Scope("prototype")
public class TAppTBOptions extends CustomService {

    /** The default department (DeptCode_) of the kind TB_ (named TBName_ in the message). */
    public boolean DeptDefault() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = open(headIn.getString("TB_"));
        String deptCode = ds.eof() ? "" : ds.getString("DeptCode_");
        DataValidateException.stopRun(String.format("%s 没有设置默认部门，请先到单据参数中设置！", headIn.getString("TBName_")),
                "".equals(deptCode));
        dataOut().head().setValue("DeptCode_", deptCode);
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

    private MysqlQuery open(String tb) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TB_", tb);
        f.add("select * from %s", "TBOptions");
        return f.open();
    }

}
