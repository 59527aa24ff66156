// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

/**
 * A service call put on the queue: consumed in this process as the signed-in user, once the
 * caller's transaction has committed (see AbstractQueue).
 */
public class AsyncService {
    private static final Logger log = LoggerFactory.getLogger(AsyncService.class);
    private final IHandle handle;
    private final DataSet dataIn = new DataSet();
    private ServiceSign sign;
    private String subject = "";

    public AsyncService(IHandle handle) {
        this.handle = handle;
    }

    public AsyncService setSign(ServiceSign sign) {
        this.sign = sign;
        return this;
    }

    public AsyncService setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public DataSet dataIn() {
        return dataIn;
    }

    /** Queues the call; true when it was queued. */
    public boolean exec() {
        AbstractQueue.afterCommit(this::consume);
        return true;
    }

    private void consume() {
        ServiceSign result = sign.callLocal(handle, dataIn);
        if (result.isFail())
            log.warn("{}: {}", subject, result.message());
    }

    /** exec() with the pairs given set on the head of dataIn first. */
    public boolean exec(Object... args) {
        for (int i = 0; i + 1 < args.length; i += 2)
            dataIn.head().setValue((String) args[i], args[i + 1]);
        return exec();
    }

}
