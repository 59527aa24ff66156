package site.obvoro.common.core.other;

/** A kind of document (单别) the work does not handle. */
public class TBNotSupportException extends Exception {
    private static final long serialVersionUID = 1L;

    public TBNotSupportException(String tb) {
        super(String.format("不支持的单据类别：%s", tb));
    }

}
