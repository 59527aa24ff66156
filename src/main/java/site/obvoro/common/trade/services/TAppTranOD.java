package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;

/** Sales orders (销售订单, OD): OrdH and its lines OrdB. */
@Component
@Scope("prototype")
public class TAppTranOD extends CustomService {

    /** A new draft order of the head and lines given; answers TBNo_. */
    public boolean append() {
        DataRow headIn = dataIn().head();
        try (Transaction tx = new Transaction(this)) {
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.OD);
            MysqlQuery head = open("OrdH", "");
            head.append();
            head.current().copyValues(headIn);
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("TB_", TBType.OD.name());
            head.setValue("TBNo_", tbNo);
            head.setValue("Status_", 0);
            head.setValue("Final_", false);
            head.setValue("AppUser_", getUserCode());
            head.setValue("AppDate_", new Datetime());
            head.post();
            MysqlQuery body = open("OrdB", tbNo);
            for (DataRow line : dataIn().records()) {
                body.append();
                body.current().copyValues(line);
                body.setValue("CorpNo_", getCorpNo());
                body.setValue("TBNo_", tbNo);
                body.setValue("Final_", false);
                body.post();
            }
            tx.commit();
            dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    /**
     * Confirms the order TBNo_ (Status_ 1: its lines then hold stock) or takes it back to draft
     * (Status_ 0); at the status it has, nothing changes.
     */
    public boolean update_status() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        int status = dataIn().head().getInt("Status_");
        DataValidateException.stopRun(String.format("订单状态 %d 不正确！", status), status != 0 && status != 1);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery head = open("OrdH", tbNo);
            if (head.eof())
                throw new TBNoNotFindException(tbNo);
            if (head.getInt("Status_") == status)
                return true;
            head.setValue("Status_", status);
            head.setValue("Final_", status == 1);
            head.post();
            MysqlQuery body = open("OrdB", tbNo);
            for (body.first(); !body.eof(); body.next()) {
                body.setValue("Final_", status == 1);
                body.post();
            }
            tx.commit();
        }
        return true;
    }

    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        return ds.open();
    }

}
