package site.obvoro.common.crm.bo;

import cn.cerc.mis.core.DataQueryException;

/** No customer of that code in the corp. */
public class CusNotFindException extends DataQueryException {
    private static final long serialVersionUID = 1L;

    public CusNotFindException(String cusCode) {
        super(String.format("客户代码 %s 不存在！", cusCode));
    }

}
