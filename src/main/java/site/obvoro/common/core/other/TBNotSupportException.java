package site.obvoro.common.core.other;

import cn.cerc.db.core.DataException;

/** A kind of document (单别) that the work does not know. */
public class TBNotSupportException extends DataException {
    private static final long serialVersionUID = 1L;

    public TBNotSupportException(String tb) {
        super(String.format("不支持的单别：%s", tb));
    }

}
