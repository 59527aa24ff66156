package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.CustomService;
import site.obvoro.common.core.other.DocumentLock;
import site.obvoro.common.core.other.TBNoNotFindException;

/** 生产领料单 (AD), in TranC2H. */
@Component
@Scope("prototype")
public class TAppTranAD extends CustomService {

    /** Locks the documents the ERP audited (head Status_ true), or frees them. */
    public boolean updateLock() throws TBNoNotFindException {
        return DocumentLock.update(this, "TranC2H");
    }

}
