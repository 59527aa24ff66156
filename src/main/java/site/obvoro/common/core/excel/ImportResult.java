package site.obvoro.common.core.excel;

/** What the import of one row came to: whether it went in, the key of the record made, and a message. */
public class ImportResult {
    private final boolean result;
    private final int id;
    private final String message;

    public ImportResult(boolean result, int id, String message) {
        this.result = result;
        this.id = id;
        this.message = message;
    }

    public boolean isResult() {
        return result;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

}
