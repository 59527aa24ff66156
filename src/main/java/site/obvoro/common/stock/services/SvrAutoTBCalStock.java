package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.TBType;

/**
 * Recalculates the monthly stock (StockNum) after a document of an earlier month changed stock
 * (跨月库存回算): for each product and warehouse of the document's lines (TranC2B; of an assembly AL
 * TranD2B, the lines coming in to the head's WHCode1_, those going out from its WHCode0_; of a
 * transfer AH TranB3B, out of each line's SrcCWCode_ into its TarCWCode_), from the
 * document's month on, a month opens with the closing stock of the month before and keeps its own
 * movement (Stock_ - InitStock_).
 */
@Component
@Scope("prototype")
public class SvrAutoTBCalStock extends CustomService {

    public boolean execute() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        boolean isAL = tbNo.startsWith(TBType.AL.name());
        boolean isAH = tbNo.startsWith(TBType.AH.name());
        MysqlQuery head = new MysqlQuery(this);
        head.add("select TBDate_ from %s", isAL ? "TranD2H" : isAH ? "TranB3H" : "TranC2H");
        head.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        DataValidateException.stopRun(String.format("单据 %s 不存在！", tbNo), head.eof());
        int month = Integer.parseInt(head.getDatetime("TBDate_").getYearMonth());

        MysqlQuery lines = new MysqlQuery(this);
        if (isAL) {
            lines.add("select distinct b.PartCode_,if(b.Type_,h.WHCode1_,h.WHCode0_) as CWCode_ from %s b", "TranD2B");
            lines.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranD2H");
            lines.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).build();
        } else if (isAH) {
            lines.add("select PartCode_,SrcCWCode_ as CWCode_ from %s", "TranB3B");
            lines.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
            lines.add("union select PartCode_,TarCWCode_ from %s", "TranB3B");
            lines.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        } else {
            lines.add("select distinct PartCode_,CWCode_ from %s", "TranC2B");
            lines.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        }
        lines.open();
        try (Transaction tx = new Transaction(this)) {
            while (lines.fetch()) {
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", "StockNum");
                ds.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", lines.getString("PartCode_"))
                        .eq("CWCode_", lines.getString("CWCode_")).build();
                ds.add("order by YM_ for update");
                ds.open();
                Double closing = null;
                for (DataRow row : ds.records()) {
                    if (row.getInt("YM_") >= month && closing != null) {
                        double movement = row.getDouble("Stock_") - row.getDouble("InitStock_");
                        if (row.getDouble("InitStock_") != closing) {
                            double shift = closing - row.getDouble("InitStock_");
                            row.setValue("InitStock_", closing);
                            row.setValue("Stock_", closing + movement);
                            row.setValue("AvaiStock_", row.getDouble("AvaiStock_") + shift);
                            row.setValue("UpdateUser_", getUserCode());
                            row.setValue("UpdateDate_", new Datetime());
                            ds.post(row);
                        }
                    }
                    closing = row.getDouble("Stock_");
                }
            }
            tx.commit();
        }
        return true;
    }

}
