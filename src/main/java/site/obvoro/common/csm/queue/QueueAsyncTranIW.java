package site.obvoro.common.csm.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.TBType;

/**
 * The inbound application (入库申请单, inbound_apply_h/_b) of a client corp's document that sends
 * goods into the cloud warehouse (its TarWHCode_), see ApplyQueue.
 */
@Component
public class QueueAsyncTranIW extends ApplyQueue {

    public QueueAsyncTranIW() {
        super("inbound_apply", "src_no_", TBType.IW, "TarWHCode_");
    }

    @Override
    protected void onLine(MysqlQuery lines, DataSet data) {
        lines.setValue("unit_", data.getString("Unit_"));
    }

}
