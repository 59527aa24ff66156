package site.obvoro.common;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.TBType;
import site.obvoro.common.stock.entity.ContrastStockcwEntity;

/**
 * The warehouses (stockcwlist) the documents book stock in, and the cloud warehouses
 * (t_contrast_stockcw) they stand for.
 */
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

    /** The cloud warehouse the corp's warehouse cwCode stands for, if any. */
    public static Optional<ContrastStockcwEntity> getContrastCW(IHandle handle, String cwCode) {
        return EntityQuery.findOne(handle, ContrastStockcwEntity.class, cwCode);
    }

    /** All the warehouses stand for warehouses of one and the same cloud warehouse corp. */
    public static boolean checkCWCodeOrigin(IHandle handle, String[] cwCodes) {
        String corpNo = null;
        for (String cwCode : cwCodes) {
            Optional<ContrastStockcwEntity> contrast = getContrastCW(handle, cwCode);
            if (contrast.isEmpty())
                return false;
            if (corpNo != null && !corpNo.equals(contrast.get().getNet_corp_no_()))
                return false;
            corpNo = contrast.get().getNet_corp_no_();
        }
        return corpNo != null;
    }

}
