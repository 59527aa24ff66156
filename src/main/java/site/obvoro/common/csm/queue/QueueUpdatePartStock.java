/*
 * Consumes RemoteSyncQueueData messages and turns every line into a StockData item for both the
 * total and the detail stock books. It also appends one stock-number log entry per line. The
 * consumer type picks the sign of every quantity. The books are executed once after all lines are
 * read.
 */
package site.obvoro.common.csm.queue;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractQueue;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;

/**
 * Books the stock of a cloud warehouse's document apart from the document's own work: each line's
 * Num_ goes into its warehouse CWCode_ (taken back on Cancel), dated by the head's TBDate_.
 */
@Component
public class QueueUpdatePartStock extends AbstractQueue<RemoteSyncQueueData> {

    @Override
    protected void consume(IHandle handle, RemoteSyncQueueData message) throws Exception {
        DataSet lines = message.getData();
        // Finish keeps the quantity as it is, and Cancel negates it; for example, Num_ 5 is booked
        // as -5 on Cancel.
        int sign = message.getConsumerType() == RemoteSyncQueueData.ConsumerType.Finish ? 1 : -1;
        // Both books are registered before any item is added, so each StockData below reaches both
        // of them.
        UpdateManager um = new UpdateManager(handle);
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook());
        StockNumLogAppend log = new StockNumLogAppend();
        // Rewinds the data set so that the fetch loop visits every line from the first.
        lines.first();
        while (lines.fetch()) {
            double num = sign * lines.getDouble("Num_");
            StockData item = um.add(new StockData());
            item.setDate(lines.head().getFastDate("TBDate_"));
            item.setPartCode(lines.getString("PartCode_"));
            item.setCwCode(lines.getString("CWCode_"));
            item.setStock(num);
            // num already carries the sign; the last argument records the direction separately, 1
            // for Finish and 0 for Cancel.
            log.append(handle, lines.getString("TBNo_"), lines.head().getFastDate("TBDate_"),
                    lines.getString("PartCode_"), lines.getString("CWCode_"), num, sign > 0 ? 1 : 0);
        }
        // Runs the books over all collected items in one call after the loop.
        um.execute();
    }

}
