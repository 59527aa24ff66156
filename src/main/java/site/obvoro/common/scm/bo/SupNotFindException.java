package site.obvoro.common.scm.bo;

import cn.cerc.db.core.ServiceException;

/** No supplier of that code in the corp (a service stops with it: TAppSyncERPTB.createEC). */
public class SupNotFindException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public SupNotFindException(String supCode) {
        super(String.format("供应商代码 %s 不存在！", supCode));
    }

}
