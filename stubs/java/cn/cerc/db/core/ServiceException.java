// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

/** A service could not do its work; the message is shown to the user. */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }

}
