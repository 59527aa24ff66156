// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

/** The data asked for is not there, or is there when it must not be. */
public class DataQueryException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataQueryException(String message) {
        super(message);
    }

    /** The message made of the format and its values. */
    public DataQueryException(String format, Object... args) {
        super(String.format(format, args));
    }

}
