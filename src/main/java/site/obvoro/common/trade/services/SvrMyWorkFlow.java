package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.oa.workflow.WorkflowConfig;

/** The user's sign-offs (我的签核) of documents waiting in a workflow (WorkFlowH, WorkFlowB). */
@Component
@Scope("prototype")
public class SvrMyWorkFlow extends CustomService {

    /**
     * Signs step It_ of document TBNo_ (of kind TB_) as its checking user: IsAgree_ agrees, else
     * refuses, with CheckRemark_. When the last step is agreed the document becomes effective
     * (TAppTran<TB>.update_status, or SvrTran<TB> for the kinds served so); a refusal sends it back
     * to draft (updateFlowH_B of that service).
     */
    public boolean check() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();
        DataValidateException.stopRun("单号不允许为空！", dataIn.eof() || "".equals(dataIn.getString("TBNo_")));
        String tbNo = dataIn.getString("TBNo_");
        String tb = headIn.hasValue("TB_") ? headIn.getString("TB_") : tbNo.substring(0, 2);
        boolean agree = headIn.getBoolean("IsAgree_");

        MysqlQuery steps = openSteps(this, tbNo);
        boolean found = dataIn.getInt("It_") > 0
                ? steps.locate("It_;Status_", dataIn.getInt("It_"), WorkflowConfig.WAITING)
                : steps.locate("Status_", WorkflowConfig.WAITING);
        DataValidateException.stopRun(String.format("单据 %s 没有待签核的记录！", tbNo), !found);
        DataValidateException.stopRun("您不是此单据的签核人员，不允许签核！", !getUserCode().equals(steps.getString("CheckUser_")));
        steps.edit();
        steps.setValue("Status_", agree ? WorkflowConfig.AGREED : WorkflowConfig.REFUSED);
        steps.setValue("CheckRemark_", headIn.getString("CheckRemark_"));
        steps.setValue("CheckDate_", new Datetime());
        steps.post();

        if (!agree) {
            ServiceSign svr = new ServiceSign(service(tb, "updateFlowH_B")).callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            return svr.isOk() || fail(svr.message());
        }
        if (steps.locate("Status_", WorkflowConfig.WAITING))
            return true;
        MysqlQuery flow = new MysqlQuery(this);
        flow.add("select * from %s", "WorkFlowH");
        flow.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        flow.open();
        if (!flow.eof()) {
            flow.edit();
            flow.setValue("Status_", WorkflowConfig.AGREED);
            flow.post();
        }
        ServiceSign svr = new ServiceSign(service(tb, "update_status")).callLocal(this,
                DataRow.of("TBNo_", tbNo, "Status_", 1));
        if (svr.isFail())
            return fail(svr.message());
        return true;
    }

    /** The sign-off of document TBNo_: Subject_, Remark_, Data_, Status_ and the record (Remark). */
    public boolean download() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery flow = new MysqlQuery(this);
        flow.add("select TBNo_,Subject_,Remark_,Data_,Status_,AppUser_,AppDate_ from %s", "WorkFlowH");
        flow.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        flow.open();
        if (!flow.eof()) {
            dataOut().head().copyValues(flow.current());
            dataOut().head().setValue("Remark", record(this, tbNo));
        }
        return true;
    }

    /** The record of the sign-off of document TBNo_ as text (result), one step a line. */
    public DataSet getAuditRecord(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("result", record(handle, headIn.getString("TBNo_")));
        return dataOut.setState(1);
    }

    private static String record(IHandle handle, String tbNo) {
        StringBuilder text = new StringBuilder();
        MysqlQuery steps = openSteps(handle, tbNo);
        while (steps.fetch()) {
            String state = steps.getInt("Status_") == WorkflowConfig.AGREED ? "同意"
                    : steps.getInt("Status_") == WorkflowConfig.REFUSED ? "不同意" : "待签核";
            String line = String.join(" ", steps.getInt("It_") + ".", UserList.getName(steps.getString("CheckUser_")),
                    state, steps.getString("CheckRemark_"), steps.getDatetime("CheckDate_").toString());
            text.append(line.trim().replaceAll(" +", " ")).append("<br>");
        }
        return text.toString();
    }

    private static MysqlQuery openSteps(IHandle handle, String tbNo) {
        MysqlQuery steps = new MysqlQuery(handle);
        steps.add("select * from %s", "WorkFlowB");
        steps.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        steps.add("order by It_");
        return steps.open();
    }

    /** The method of the service of the document kind: TAppTran<TB>, or SvrTran<TB> where that serves it. */
    private static String service(String tb, String method) {
        String name = "TAppTran" + tb;
        if (Application.findBeanName(name, Object.class) == null)
            name = "SvrTran" + tb;
        return name + "." + method;
    }

}
