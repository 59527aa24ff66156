package site.obvoro.common.core.other;

import cn.cerc.mis.core.DataQueryException;

/** No user of that code in the corp. */
public class UserNotFindException extends DataQueryException {
    private static final long serialVersionUID = 1L;

    public UserNotFindException(String userCode) {
        super(String.format("用户代码 %s 不存在！", userCode));
    }

}
