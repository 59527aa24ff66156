package site.obvoro.common;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.TBType;

/** Checks of the warehouses (stockcwlist) the documents book stock in. */
public class CsmCommonTools {

    /**
     * Refuses a warehouse that does not exist or is disabled, and one not open to stock coming in
     * (InUse_) or going out (OutUse_) as a document of kind tb moves it.
     */
    public static void checkCWCodeByTB(IHandle handle, String cwCode, String tb) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select InUse_,OutUse_,Disable_ from %s", "stockcwlist");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CWCode_", cwCode).build();
        ds.openReadonly();
        DataValidateException.stopRun(String.format("仓别 %s 不存在！", cwCode), ds.eof());
        DataValidateException.stopRun(String.format("仓别 %s 已停用！", cwCode), ds.getBoolean("Disable_"));
        if (TBType.BO.name().equals(tb))
            DataValidateException.stopRun(String.format("仓别 %s 不允许出库！", cwCode), !ds.getBoolean("OutUse_"));
        else
            DataValidateException.stopRun(String.format("仓别 %s 不允许入库！", cwCode), !ds.getBoolean("InUse_"));
    }

}
