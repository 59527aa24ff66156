package site.obvoro.common.core.other;

import cn.cerc.mis.core.DataQueryException;

/** No document of that number in the corp. */
public class TBNoNotFindException extends DataQueryException {
    private static final long serialVersionUID = 1L;

    public TBNoNotFindException(String tbNo) {
        super(String.format("单号 %s 不存在！", tbNo));
    }

}
