package site.obvoro.common.pdm.bo;

import cn.cerc.mis.core.DataQueryException;

/** No product of that code in the corp. */
public class PartNotFindException extends DataQueryException {
    private static final long serialVersionUID = 1L;

    public PartNotFindException(String partCode) {
        super(String.format("商品编号 %s 不存在！", partCode));
    }

}
