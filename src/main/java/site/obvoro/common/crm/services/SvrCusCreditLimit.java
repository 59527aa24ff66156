/*
 * Keeps one credit-limit row per corp, customer and effective date: an existing row has its amount
 * overwritten, otherwise a new row is appended with those keys. Either way the row gets the caller
 * as update user and the current time.
 */
package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

/** The credit limits the ERP shares for the customers, from a day on (t_cus_credit_limit). */
@Component
@Scope("prototype")
public class SvrCusCreditLimit extends CustomService {

    /** Keeps AllowAmount_ as the limit of customer CusCode_ from EffectDate_ on. */
    public boolean syncErpCredit() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "t_cus_credit_limit");
        ds.addWhere().eq("corp_no_", getCorpNo()).eq("cus_code_", headIn.getString("CusCode_"))
                .eq("effect_date_", headIn.getFastDate("EffectDate_")).build();
        ds.open();
        // The key fields are set only on a new row; on an existing row they already equal the
        // filter values.
        if (ds.eof()) {
            ds.append();
            ds.setValue("corp_no_", getCorpNo());
            ds.setValue("cus_code_", headIn.getString("CusCode_"));
            ds.setValue("effect_date_", headIn.getFastDate("EffectDate_"));
        }
        // Written on both paths, so a repeated call for the same day replaces the amount instead
        // of adding a row.
        ds.setValue("allow_amount_", headIn.getDouble("AllowAmount_"));
        ds.setValue("update_user_", getUserCode());
        ds.setValue("update_time_", new Datetime());
        ds.post();
        return true;
    }

}
