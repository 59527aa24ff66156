package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;
import site.obvoro.common.core.other.DocumentLock;
import site.obvoro.common.core.other.TBNoNotFindException;

/** 销货单 (BC, TranB1H). */
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService {

    /** Locks the documents the ERP audited (head Status_ true), or frees them. */
    public boolean updateLock() throws TBNoNotFindException {
        return DocumentLock.update(this, "TranB1H");
    }

}
