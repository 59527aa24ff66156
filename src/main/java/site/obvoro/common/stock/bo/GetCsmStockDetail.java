package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.stock.entity.ContrastStockcwEntity;

/** The stock of a part in a cloud warehouse, read at the cloud warehouse corp. */
public class GetCsmStockDetail {

    /** The stock now of the part in the cloud warehouse that the corp's warehouse cwCode stands for; 0 when none. */
    public static double getRemoteStockNum(IHandle handle, String partCode, String cwCode) {
        ContrastStockcwEntity contrast = CsmCommonTools.getContrastCW(handle, cwCode).orElse(null);
        if (contrast == null)
            return 0;
        return GetStockDetail.getStockNum(new RemoteToken(handle, contrast.getNet_corp_no_()), partCode,
                contrast.getNet_cw_code_());
    }

}
