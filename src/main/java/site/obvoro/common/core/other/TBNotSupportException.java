package site.obvoro.common.core.other;

import cn.cerc.db.core.DataException;

/** The kind of document does not support the work asked for. */
public class TBNotSupportException extends DataException {
    private static final long serialVersionUID = 1L;

    public TBNotSupportException(String message) {
        super(message);
    }

}
