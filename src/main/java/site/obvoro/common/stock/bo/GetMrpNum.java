package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

/**
 * The quantity to order of a product by its safety stock, read from its PartStock row (WarnNum_
 * lower, MaxStock_ upper limit, AvaiStock_, PurNum_, MakeNum_, ForecastNum_) and its PartInfo
 * (BoxNum_, ForecastCountMRP_).
 */
public class GetMrpNum {

    public GetMrpNum(IHandle handle) {
    }

    /**
     * When the available stock falls to the lower limit, enough to bring it up to the upper limit,
     * less what is already being bought or made, in whole boxes; 0 when a limit is not set.
     */
    public double getReqNum(DataRow row) {
        double minStock = row.getDouble("WarnNum_");
        double maxStock = row.getDouble("MaxStock_");
        if (minStock == 0 || maxStock == 0)
            return 0;
        double avaiStock = row.getDouble("AvaiStock_");
        // the sales forecast counts as demand
        if (row.getBoolean("ForecastCountMRP_"))
            avaiStock -= row.getDouble("ForecastNum_");
        if (avaiStock > minStock)
            return 0;
        double supply = row.getDouble("PurNum_") + row.getDouble("MakeNum_");
        if (minStock - avaiStock - supply <= 0)
            return 0;
        double result = maxStock - avaiStock - supply;
        int boxNum = row.getInt("BoxNum_");
        if (boxNum > 1)
            result = Math.ceil(result / boxNum) * boxNum;
        return result;
    }

}
