package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.core.other.DocumentLock;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.stock.lotNo.LotNo_BC;

/** 销货单 (BC, TranB1H). */
@Component
@Scope("prototype")
public class TAppTranBC extends CustomService {

    /** Locks the documents the ERP audited (head Status_ true), or frees them. */
    public boolean updateLock() throws TBNoNotFindException {
        return DocumentLock.update(this, "TranB1H");
    }

    /** Makes the document TBNo_ effective (Status_ 1) or takes it back to draft (0), its lots with it. */
    public boolean update_status() throws ServiceException, DataException {
        LotNo_BC bean = Application.getBean(this, LotNo_BC.class);
        return TradeLotStatus.update(this, dataIn().head(), "TranB1H", "TranB1B", bean, bean::updateNum_Status);
    }

}
