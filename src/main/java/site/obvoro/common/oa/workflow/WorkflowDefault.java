/*
 * Default sign-off workflow. check answers true once the document's WorkFlowH row is agreed and
 * false while it is waiting. When there is no sign-off, or one that was refused or cancelled, it
 * clears the old WorkFlowH and WorkFlowB rows. It then writes a new waiting head and a single step
 * It_ 1 for the kind's FlowUser_, and answers false.
 */
package site.obvoro.common.oa.workflow;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/**
 * The workflow of a kind of document that has no class of its own: a document passes once its
 * sign-off is agreed; before that one step is opened for the checking user of the kind
 * (TBOptions.FlowUser_).
 */
@Component
@Scope("prototype")
public class WorkflowDefault extends Handle implements WorkflowImpl {

    @Override
    public boolean check(DataRow head) throws DataValidateException {
        String tbNo = head.getString("TBNo_");
        MysqlQuery flow = WorkflowConfig.openFlow(this, tbNo);
        if (!flow.eof() && flow.getInt("Status_") == WorkflowConfig.AGREED)
            return true;
        // A waiting sign-off is left as it is, so calling check again does not open a second one.
        if (!flow.eof() && flow.getInt("Status_") == WorkflowConfig.WAITING)
            return false;
        String tb = head.getString("TB_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TB_", tb);
        f.add("select FlowUser_ from %s", "TBOptions");
        MysqlQuery options = f.open();
        String checkUser = options.eof() ? "" : options.getString("FlowUser_");
        // A missing or empty FlowUser_ stops the call before any old sign-off rows are deleted.
        DataValidateException.stopRun(String.format("单别 %s 没有设置签核人员，请先到单据参数中设置！", tb), "".equals(checkUser));

        // a new sign-off, or one begun again after a cancel or a refusal
        WorkflowConfig.updateFlowH_B(this, tbNo);
        // The query is reopened after the delete so that append starts on a set holding no rows
        // for this document.
        flow = WorkflowConfig.openFlow(this, tbNo);
        flow.append();
        flow.setValue("CorpNo_", getCorpNo());
        flow.setValue("TB_", tb);
        flow.setValue("TBNo_", tbNo);
        // Nums_ is copied as text, for example "单据 AB001 等待签核，数量合计 12".
        flow.setValue("Subject_", String.format("单据 %s 等待签核，数量合计 %s", tbNo, head.getString("Nums_")));
        flow.setValue("Remark_", head.getString("Remark_"));
        flow.setValue("Data_", "");
        flow.setValue("Status_", WorkflowConfig.WAITING);
        flow.setValue("AppUser_", getUserCode());
        flow.setValue("AppDate_", new Datetime());
        flow.post();

        MysqlQuery steps = new MysqlQuery(this);
        steps.add("select * from %s", "WorkFlowB");
        steps.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        steps.open();
        steps.append();
        steps.setValue("CorpNo_", getCorpNo());
        steps.setValue("TBNo_", tbNo);
        // This workflow has exactly one step, numbered 1, for the single checking user of the
        // kind.
        steps.setValue("It_", 1);
        steps.setValue("CheckUser_", checkUser);
        steps.setValue("Status_", WorkflowConfig.WAITING);
        steps.post();
        // Answering false keeps the document from taking effect until the new sign-off is agreed.
        return false;
    }

}
