package site.obvoro.common.crm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.crm.bo.CusNotFindException;

/** Customers that are corps of this program themselves (cusinfo.VineCorp_). */
public class TAppCusShareBrand {

    /** The code under which the corp vineCorp keeps the caller's corp as its customer. */
    public static String GetMyCusCode(IHandle handle, String vineCorp) throws DataValidateException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", vineCorp);
        f.byField("VineCorp_", handle.getCorpNo());
        f.add("select Code_ from %s", "cusinfo");
        MysqlQuery ds = f.open();
        DataValidateException.stopRun(String.format("企业 %s 的客户资料中没有本公司！", vineCorp), ds.eof());
        return ds.getString("Code_");
    }

    /** The corp number of the caller's customer cusCode. */
    public static String GetCusVineCorp(IHandle handle, String cusCode)
            throws CusNotFindException, DataValidateException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("Code_", cusCode);
        f.add("select VineCorp_ from %s", "cusinfo");
        MysqlQuery ds = f.open();
        if (ds.eof())
            throw new CusNotFindException(cusCode);
        DataValidateException.stopRun(String.format("客户 %s 不是本系统的企业！", cusCode),
                !ds.current().hasValue("VineCorp_"));
        return ds.getString("VineCorp_");
    }

}
