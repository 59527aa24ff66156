package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.ServiceException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import site.obvoro.stock.lotNo.LotNo_AI;

/** 零售退货单 (AI, TranB2H). */
@Component
@Scope("prototype")
public class TAppTranAI extends CustomService {

    /** Makes the document TBNo_ effective (Status_ 1) or takes it back to draft (0), its lots with it. */
    public boolean update_status() throws ServiceException, DataException {
        LotNo_AI bean = Application.getBean(this, LotNo_AI.class);
        return TradeLotStatus.update(this, dataIn().head(), "TranB2H", "TranB2B", bean, bean::updateNum_Status);
    }

}
