package site.obvoro.common.task;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.WebSession;

/**
 * The handle a scheduled task puts queue messages under: the program itself, no corp or user
 * signed in. It is closed when the task ends and holds no session after.
 */
public class ProducerHandle extends Handle implements AutoCloseable {

    public ProducerHandle() {
        setSession(new WebSession("", "", "", ""));
    }

    @Override
    public void close() {
        setSession(null);
    }

}
