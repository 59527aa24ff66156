package site.obvoro.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import site.obvoro.common.core.TBType;
import site.obvoro.common.stock.StockServices;

/** The cloud warehouses' issues (云仓出库单, BQ) of the signed-in corp's goods (see CsmTranLines). */
@Component
public class SvrTranBQ implements IService {

    /** The issue lines not yet taken into an other issue (see CsmTranLines.search). */
    public DataSet searchBQ(IHandle handle, DataRow headIn) {
        return CsmTranLines.search(handle, TBType.BQ.name(), headIn);
    }

    /** Adds the issue lines (BQNo_, BQIt_) to the other issue (其它出库单) TBNo_. */
    public DataSet appendBOFromBQ(IHandle handle, DataSet dataIn) throws DataValidateException {
        return CsmTranLines.append(handle, TBType.BQ.name(), dataIn, "BQNo_", "BQIt_",
                StockServices.SvrTranBO.download, StockServices.SvrTranBO.modify);
    }

}
