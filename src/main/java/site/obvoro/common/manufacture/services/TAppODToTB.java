/*
 * Grades boxed lots of products. updateReject writes the head's Reject_ and Cause_, with the user
 * and time, to every t_proday_detail row that matches each record's PartCode_ and LotNo_, all
 * within one transaction.
 */
package site.obvoro.common.manufacture.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    /**
     * Sets the grade Reject_ (1 合格, 2 让步接收, 3 不合格, 4 废品) and the cause Cause_ of the head
     * on the box rows (t_proday_detail) of the lots of the records (PartCode_, LotNo_).
     */
    public boolean updateReject() {
        DataRow headIn = dataIn().head();
        // A missing or non-numeric Reject_ becomes 0 and is refused by the range check, as is a
        // value such as 5.
        int reject = Utils.strToIntDef(headIn.getString("Reject_"), 0);
        if (reject < 1 || reject > 4) {
            dataOut().setMessage("请选择要修改的等级！");
            return false;
        }
        try (Transaction tx = new Transaction(this)) {
            for (DataRow item : dataIn().records()) {
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", "t_proday_detail");
                ds.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", item.getString("PartCode_"))
                        .eq("LotNo_", item.getString("LotNo_")).build();
                ds.open();
                // A lot with no box rows returns false before commit, so rows already posted for
                // earlier records are not committed.
                if (ds.eof()) {
                    dataOut().setMessage(String.format("未找到批号 %s 的分箱维护信息", item.getString("LotNo_")));
                    return false;
                }
                // fetch steps through every row of the lot, so each box gets the same grade, cause
                // and update stamp.
                while (ds.fetch()) {
                    ds.setValue("Reject_", reject);
                    ds.setValue("Cause_", headIn.getString("Cause_"));
                    ds.setValue("UpdateUser_", getUserCode());
                    ds.setValue("UpdateDate_", new Datetime());
                    ds.post();
                }
            }
            tx.commit();
        }
        return true;
    }

}
