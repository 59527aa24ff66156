package site.obvoro.common.core.other;

/** The kind of document does not support the work asked for. */
public class TBNotSupportException extends Exception {
    private static final long serialVersionUID = 1L;

    public TBNotSupportException(String message) {
        super(message);
    }

}
