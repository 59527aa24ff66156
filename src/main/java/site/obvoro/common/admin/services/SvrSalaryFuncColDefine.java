package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * The names a corp gives to the spare fields (such as tag1_) of a function's records, kept in
 * t_salary_func_col_define per function code (TCode_); a field is shown only while enabled.
 */
@Component
@Scope("prototype")
public class SvrSalaryFuncColDefine extends CustomService {

    /** The enabled fields of function TCode_, in the head: field code to its name. */
    public boolean getEnableFields() throws DataValidateException {
        String tcode = dataIn().head().getString("TCode_");
        DataValidateException.stopRun("功能代码不允许为空！", tcode.isEmpty());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Field_,Name_ from %s", "t_salary_func_col_define");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TCode_", tcode).eq("Enable_", true).build();
        ds.open();
        DataRow head = dataOut().head();
        while (ds.fetch())
            head.setValue(ds.getString("Field_"), ds.getString("Name_"));
        return true;
    }

}
