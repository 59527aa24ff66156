package site.obvoro.common.oa.workflow;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.core.TBType;
import site.obvoro.common.ui.parts.UIFooter;

/**
 * The sign-off workflows (签核) of the documents: WorkFlowH holds a document's sign-off
 * (Status_ 0 waiting, 1 agreed, 2 refused, 3 cancelled), WorkFlowB its steps, one per checking
 * user.
 */
public class WorkflowConfig {
    public static final int WAITING = 0;
    public static final int AGREED = 1;
    public static final int REFUSED = 2;
    public static final int CANCELLED = 3;

    /** The bean name of the workflow of the kind (TBOptions.FlowClass_, else WorkflowDefault). */
    public static String getFlowClass(IHandle handle, TBType tb) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("TB_", tb.name());
        f.add("select FlowClass_ from %s", "TBOptions");
        MysqlQuery ds = f.open();
        return ds.eof() || "".equals(ds.getString("FlowClass_")) ? WorkflowDefault.class.getSimpleName()
                : ds.getString("FlowClass_");
    }

    /** The document was cancelled after its sign-off: the sign-off no longer counts. */
    public static void updateFlowStatus(IHandle handle, String tbNo) {
        SqlQuery.executeUpdate(String.format("update %s set Status_=? where CorpNo_=? and TBNo_=?", "WorkFlowH"),
                List.of(CANCELLED, handle.getCorpNo(), tbNo));
    }

    /** The document goes back to draft: its sign-off and steps are removed. */
    public static void updateFlowH_B(IHandle handle, String tbNo) {
        for (String table : new String[] { "WorkFlowB", "WorkFlowH" })
            SqlQuery.executeUpdate(String.format("delete from %s where CorpNo_=? and TBNo_=?", table),
                    List.of(handle.getCorpNo(), tbNo));
    }

    /**
     * The buttons that agree to or refuse (with a remark) the step flowIt of the document's sign-off,
     * posting isAgree, flowRemark, flowTBNo and flowIt to url through the form given, or one made
     * on the footer (flowForm) when none is (see workflowSubmit in js/common.js).
     */
    public static void addWorkflowButton(IHandle handle, String tbNo, String flowIt, UIFooter footer, UIForm form,
            String url) {
        if (form == null) {
            form = new UIForm(footer);
            form.setId("flowForm");
            form.addHidden("isAgree", "");
            form.addHidden("flowRemark", "");
            form.addHidden("flowIt", flowIt == null ? "" : flowIt);
            form.addHidden("flowTBNo", tbNo);
        }
        String call = String.format("javascript:workflowSubmit('%s','%s','%s','%s',", form.getId(), url, tbNo,
                flowIt == null ? "" : flowIt);
        footer.addButton("同意", call + "1)");
        footer.addButton("拒签", call + "0)");
    }

    /** The sign-off of the document (empty when it has none). */
    static MysqlQuery openFlow(IHandle handle, String tbNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "WorkFlowH");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        return ds.open();
    }

}
