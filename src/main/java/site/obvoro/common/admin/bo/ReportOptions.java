package site.obvoro.common.admin.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.entity.TUserUPControl;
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
     * How the user may see the sales price a customer of that level buys at: the user's option
     * (UserOptions) on that price, ShowOutUP for 零售价, ShowWholesaleUP for 批发价, ShowBottomUP for
     * 出厂价; a price the user has no option on is shown.
     */
    public TUserUPControl getUpControl(CusInfoEntity.OutUPLevelEnum outUPLevel) {
        String code;
        switch (outUPLevel) {
        case 零售价:
            code = "ShowOutUP";
            break;
        case 批发价:
            code = "ShowWholesaleUP";
            break;
        default:
            code = "ShowBottomUP";
        }
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("UserCode_", handle.getUserCode());
        f.byField("Code_", code);
        f.add("select Value_ from %s", "UserOptions");
        MysqlQuery ds = f.open();
        if (ds.eof() || "".equals(ds.getString("Value_"))) {
            return TUserUPControl.upReadWrite;
        }
        return TUserUPControl.values()[ds.getInt("Value_")];
    }

}
