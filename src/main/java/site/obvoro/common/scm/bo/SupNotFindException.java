package site.obvoro.common.scm.bo;

import cn.cerc.mis.core.DataQueryException;

/** No supplier of that code in the corp. */
public class SupNotFindException extends DataQueryException {
    private static final long serialVersionUID = 1L;

    public SupNotFindException(String supCode) {
        super(String.format("供应商代码 %s 不存在！", supCode));
    }

}
