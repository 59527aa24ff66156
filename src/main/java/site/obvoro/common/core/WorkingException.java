package site.obvoro.common.core;

/** A business rule refused the work; its message is shown to the user. */
public class WorkingException extends Exception {
    private static final long serialVersionUID = 1L;

    public WorkingException(String message) {
        super(message);
    }

}
