package site.obvoro.common.admin.bo;

import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.cache.OurInfoList;
import site.obvoro.common.crm.entity.CusInfoEntity;

/** What printed reports show of the corp and of prices, for the signed-in user. */
public class ReportOptions {
    private final IHandle handle;

    public ReportOptions(IHandle handle) {
        this.handle = handle;
    }

    /** The name of the user's corp. */
    public String getCorpName() {
        return OurInfoList.getShortName(handle.getCorpNo());
    }

    /**
     * How the user may see the sales price a customer of that level buys at: 零售价 (ShowOutUP),
     * 批发价 (ShowWholesaleUP), else 出厂价 (ShowBottomUP).
     */
    public TUserUPControl getUpControl(CusInfoEntity.OutUPLevelEnum outUPLevel) {
        switch (outUPLevel) {
        case 零售价:
            return TUserUPControl.values()[ShowOutUP.val(handle)];
        case 批发价:
            return TUserUPControl.values()[ShowWholesaleUP.val(handle)];
        default:
            return TUserUPControl.values()[ShowBottomUP.val(handle)];
        }
    }

    /** How the user may see the purchase price (ShowInUP). */
    public TUserUPControl getShowInUP() {
        return TUserUPControl.values()[ShowInUP.val(handle)];
    }

    /** How the user may see the sales price (ShowOutUP). */
    public TUserUPControl getShowOutUP() {
        return TUserUPControl.values()[ShowOutUP.val(handle)];
    }

}
