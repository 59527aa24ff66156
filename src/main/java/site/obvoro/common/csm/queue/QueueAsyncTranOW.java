package site.obvoro.common.csm.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.TBType;

/**
 * The outbound application (出库申请单, outbound_apply_h/_b) of a client corp's document that takes
 * goods out of the cloud warehouse (its SrcWHCode_), see ApplyQueue.
 */
@Component
public class QueueAsyncTranOW extends ApplyQueue {

    public QueueAsyncTranOW() {
        super("outbound_apply", "origin_no_", TBType.OW, "SrcWHCode_");
    }

    @Override
    protected void onHead(MysqlQuery head, DataSet data) {
        head.setValue("manage_no_", data.head().getString("ManageNo_"));
    }

}
