package site.obvoro.common.core;

import cn.cerc.db.core.ServiceException;

/** A business rule refused the work; its message is shown to the user. */
public class WorkingException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }

    /** The message made of format and its args (String.format). */
    public WorkingException(String format, Object... args) {
        super(String.format(format, args));
    }

}
