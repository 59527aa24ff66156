// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import cn.cerc.db.core.DataException;

/** Input that a rule refuses. */
public class DataValidateException extends DataException {
    private static final long serialVersionUID = 1L;

    public DataValidateException(String message) {
        super(message);
    }

    /** Throws with the message when the condition holds. */
    public static void stopRun(String message, boolean condition) throws DataValidateException {
        if (condition)
            throw new DataValidateException(message);
    }

    /** Throws with the message when the two values are equal. */
    public static void stopRun(String message, Object value, Object stopValue) throws DataValidateException {
        stopRun(message, java.util.Objects.equals(value, stopValue));
    }

}
