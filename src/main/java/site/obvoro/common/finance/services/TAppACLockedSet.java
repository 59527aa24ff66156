package site.obvoro.common.finance.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.DataValidateException;

/** The months accounting has closed (关账, ACLockedSet): their documents may no longer change. */
public class TAppACLockedSet {

    /** Refuses the work when the business of the month ym (yyyyMM) is closed. */
    public static void checkBusinessColse(IHandle handle, String ym) throws DataValidateException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("YM_", ym);
        f.byField("BusinessClose_", true);
        f.add("select UID_ from %s", "ACLockedSet");
        DataValidateException.stopRun(String.format("%s 月份已业务关账，不允许再变更此月份的单据！", ym), !f.open().eof());
    }

}
