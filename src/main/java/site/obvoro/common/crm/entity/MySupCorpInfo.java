package site.obvoro.common.crm.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.scm.bo.SupNotFindException;

/** Suppliers that are corps of this program themselves (supinfo.VineCorp_). */
public class MySupCorpInfo {

    /** The corp number of the supplier supCode of the corp corpNo. */
    public static String getSupCorpNo(IHandle handle, String corpNo, String supCode)
            throws SupNotFindException, DataValidateException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", corpNo);
        f.byField("Code_", supCode);
        f.add("select VineCorp_ from %s", "supinfo");
        MysqlQuery ds = f.open();
        if (ds.eof())
            throw new SupNotFindException(supCode);
        DataValidateException.stopRun(String.format("供应商 %s 不是本系统的企业！", supCode),
                !ds.current().hasValue("VineCorp_"));
        return ds.getString("VineCorp_");
    }

}
