// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.client;

import cn.cerc.db.core.ServiceException;

/** A called service failed; the message is its message. */
public class ServiceExecuteException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public ServiceExecuteException(String message) {
        super(message);
    }

}
