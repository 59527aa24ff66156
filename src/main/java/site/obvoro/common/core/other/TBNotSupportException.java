package site.obvoro.common.core.other;

import cn.cerc.db.core.DataException;

/** A kind of document (单别) the work does not handle. */
public class TBNotSupportException extends DataException {
    private static final long serialVersionUID = 1L;

    public TBNotSupportException(String tb) {
        super(String.format("不支持的单据类别：%s", tb));
    }

}
