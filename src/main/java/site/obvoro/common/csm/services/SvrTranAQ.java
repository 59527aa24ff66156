package site.obvoro.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.core.TBType;
import site.obvoro.common.stock.StockServices;

/** The cloud warehouses' receipts (云仓入库单, AQ) of the signed-in corp's goods (see CsmTranLines). */
@Component
public class SvrTranAQ implements IService {

    /** The receipt lines not yet taken into an other receipt (see CsmTranLines.search). */
    public DataSet searchAQ(IHandle handle, DataRow headIn) {
        return CsmTranLines.search(handle, TBType.AQ.name(), headIn);
    }

    /** Adds the receipt lines (AQNo_, AQIt_) to the other receipt (其它入库单) TBNo_. */
    public DataSet appendAOFromAQ(IHandle handle, DataSet dataIn) throws DataValidateException {
        return CsmTranLines.append(handle, TBType.AQ.name(), dataIn, "AQNo_", "AQIt_",
                StockServices.SvrTranAO.download, StockServices.SvrTranAO.modify);
    }

}
