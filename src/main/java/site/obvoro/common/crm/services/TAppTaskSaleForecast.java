package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * The available quantities of the products sold by forecast teams (团队预测模式): each change is a
 * row of t_forecast_num_log (可用量变更日志); a product's available quantity is their sum.
 */
@Component
@Scope("prototype")
public class TAppTaskSaleForecast extends CustomService {

    /**
     * A stock document TBNo_ (TranC2H/TranC2B) was confirmed (Status_ 1) or cancelled (0): the lines
     * of products counted by forecast (PartInfo.ForecastCountMRP_) add or take back their Num_.
     */
    public boolean updateAvailableNum() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        int sign = headIn.getInt("Status_") == 1 ? 1 : -1;

        MysqlQuery lines = new MysqlQuery(this);
        lines.add("select b.PartCode_,b.Num_ from %s b", "TranC2B");
        lines.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        lines.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).eq("pi.ForecastCountMRP_", true).build();
        lines.open();

        MysqlQuery log = new MysqlQuery(this);
        log.add("select * from %s", "t_forecast_num_log");
        log.addWhere().eq("corp_no_", getCorpNo()).eq("tb_no_", tbNo).build();
        log.open();
        while (lines.fetch()) {
            log.append();
            log.setValue("corp_no_", getCorpNo());
            log.setValue("part_code_", lines.getString("PartCode_"));
            log.setValue("tb_no_", tbNo);
            log.setValue("num_", sign * lines.getDouble("Num_"));
            log.setValue("remark_", sign > 0 ? "盘点单生效" : "盘点单撤销");
            log.setValue("app_user_", getUserCode());
            log.setValue("app_date_", new Datetime());
            log.post();
        }
        return true;
    }

}
