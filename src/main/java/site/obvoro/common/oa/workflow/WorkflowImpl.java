package site.obvoro.common.oa.workflow;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;

/** A sign-off workflow (签核) of a kind of document, a bean named by WorkflowConfig.getFlowClass. */
public interface WorkflowImpl {

    /**
     * Whether the document (its head) may become effective now; when it may not, the workflow
     * starts its sign-off and the document waits for it.
     */
    boolean check(DataRow head) throws DataException;

}
