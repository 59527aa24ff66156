package site.obvoro.common;

import java.util.Optional;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityQuery;
import site.obvoro.common.stock.entity.ContrastStockcwEntity;

/** The cloud warehouses a corp's own warehouses stand for (t_contrast_stockcw). */
public class CsmCommonTools {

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
