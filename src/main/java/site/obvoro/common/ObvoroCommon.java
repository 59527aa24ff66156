package site.obvoro.common;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;

/** Checks shared by the program's modules. */
public class ObvoroCommon {

    /** The corp's access to a cloud warehouse company was approved (status 2). */
    public static boolean checkCsmVerify(IHandle handle) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        f.byField("status_", 2);
        f.add("select UID_ from %s", "t_csm_access");
        return !f.open().eof();
    }

}
