// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

/** A rule on the data refused the work; the message is shown to the user. */
public class DataException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }

}
