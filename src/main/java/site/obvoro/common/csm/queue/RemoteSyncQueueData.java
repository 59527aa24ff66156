package site.obvoro.common.csm.queue;

import cn.cerc.db.core.DataSet;
import site.obvoro.common.core.TBType;

/**
 * A message of QueueUpdatePartStock: the lines (and the date, on the head) of a document of a
 * cloud warehouse whose stock is to be booked (Finish) or taken back (Cancel).
 */
public class RemoteSyncQueueData {
    private TBType srcTB;
    private DataSet data;
    private ConsumerType consumerType;

    /** What the consumer does with the lines. */
    public enum ConsumerType {
        Finish, Cancel
    }

    public TBType getSrcTB() {
        return srcTB;
    }

    public void setSrcTB(TBType srcTB) {
        this.srcTB = srcTB;
    }

    public DataSet getData() {
        return data;
    }

    public RemoteSyncQueueData setData(DataSet data) {
        this.data = data;
        return this;
    }

    public ConsumerType getConsumerType() {
        return consumerType;
    }

    public void setConsumerType(ConsumerType consumerType) {
        this.consumerType = consumerType;
    }

}
