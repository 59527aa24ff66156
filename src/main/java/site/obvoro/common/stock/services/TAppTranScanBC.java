package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.cache.UserList;

/** Stock-up areas (备货区域) of the scanning of sales: one letter A-Z each. */
@Component
@Scope("prototype")
public class TAppTranScanBC extends CustomService {

    private MysqlQuery open(String code) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (code != null)
            f.byField("Code_", code);
        f.add("select * from %s", "ScanBCSite");
        f.setOrderText("order by Code_");
        return f.open();
    }

    private String code() throws DataValidateException {
        String code = dataIn().head().getString("Code_");
        DataValidateException.stopRun("备货区域不允许为空", code.isEmpty());
        return code;
    }

    public boolean SearchScanBCSite() {
        DataRow headIn = dataIn().head();
        DataSet ds = dataOut().appendDataSet(open(headIn.hasValue("Code_") ? headIn.getString("Code_") : null));
        ds.first();
        while (ds.fetch()) {
            ds.setValue("UpdateName_", UserList.getName(ds.getString("UpdateUser_")));
            ds.setValue("AppName_", UserList.getName(ds.getString("AppUser_")));
        }
        return true;
    }

    public boolean AppendScanBCSite() throws DataValidateException {
        String code = code();
        DataValidateException.stopRun("备货区域只允许为一个字母 A-Z", !code.matches("[A-Z]"));
        MysqlQuery ds = open(code);
        DataValidateException.stopRun(String.format("备货区域 %s 已经存在！", code), !ds.eof());
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("Code_", code);
        ds.setValue("Remark_", dataIn().head().getString("Remark_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return true;
    }

    public boolean ModifyScanBCSite() throws DataValidateException {
        String code = code();
        MysqlQuery ds = open(code);
        DataValidateException.stopRun(String.format("备货区域 %s 不存在！", code), ds.eof());
        ds.setValue("Remark_", dataIn().head().getString("Remark_"));
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    public boolean DeleteScanBCSite() throws DataValidateException {
        String code = code();
        MysqlQuery ds = open(code);
        DataValidateException.stopRun(String.format("备货区域 %s 不存在！", code), ds.eof());
        ds.delete();
        return true;
    }

}
