package site.obvoro.common.csm.queue;

import java.util.function.Consumer;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.queue.AbstractQueue;
import site.obvoro.common.admin.RemoteToken;

/** A queue whose messages are consumed at another corp of the program (a cloud warehouse corp). */
public abstract class AbstractObjectSyncQueue<T> extends AbstractQueue<T> {

    /** A new, empty message. */
    protected abstract T newMessage();

    /** Puts a message, filled by the consumer, to be consumed at corp corpNo as the caller's user. */
    public void pushByCumsumer(IHandle handle, String corpNo, Consumer<T> consumer) {
        T message = newMessage();
        consumer.accept(message);
        appendToLocal(new RemoteToken(handle, corpNo), message);
    }

}
