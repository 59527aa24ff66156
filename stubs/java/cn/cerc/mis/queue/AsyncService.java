// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

/**
 * A service call put on the queue of the program's tasks; the queue is consumed in this process, so
 * exec() runs the service with the caller's session and logs its outcome under the subject.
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

    public boolean exec() {
        ServiceSign svr = sign.callLocal(handle, dataIn);
        if (svr.isFail())
            log.warn("{} ({}): {}", subject, sign.id(), svr.message());
        else
            log.info("{} ({}) done", subject, sign.id());
        return svr.isOk();
    }

}
