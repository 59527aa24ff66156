package site.obvoro.common.finance.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.DocumentLock;
import site.obvoro.common.core.other.TBNoNotFindException;

/**
 * A finance document: a head (Status_ a TBStatusEnum) and its lines, in the tables the service
 * names.
 */
public abstract class FinanceTran extends CustomService {

    protected abstract String headTable();

    protected abstract String bodyTable();

    /** The head of the document, or an empty query to append one to when tbNo is empty. */
    protected MysqlQuery openHead(String tbNo) throws TBNoNotFindException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", headTable());
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        if (!tbNo.isEmpty() && ds.eof())
            throw new TBNoNotFindException(tbNo);
        return ds;
    }

    /**
     * Writes the head and lines of dataIn: a new draft of that kind when the head names no TBNo_,
     * else over the draft of that number. Answers the number.
     */
    protected String saveDocument(TBType tb) throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        try (Transaction tx = new Transaction(this)) {
            String tbNo = headIn.getString("TBNo_");
            MysqlQuery head = openHead(tbNo);
            if (head.eof()) {
                tbNo = BuildTBNo.CreateOfTB(this, tb);
                head.append();
                head.setValue("AppUser_", getUserCode());
                head.setValue("AppDate_", new Datetime());
            } else
                DataValidateException.stopRun(String.format("单据 %s 不是草稿，不允许修改！", tbNo),
                        head.getInt("Status_") != TBStatusEnum.未生效.ordinal());
            Object uid = head.getValue("UID_");
            head.current().copyValues(headIn);
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("UID_", uid);
            head.setValue("TB_", tb.name());
            head.setValue("TBNo_", tbNo);
            head.setValue("Status_", TBStatusEnum.未生效);
            head.setValue("UpdateUser_", getUserCode());
            head.setValue("UpdateDate_", new Datetime());
            head.post();

            MysqlQuery body = openBody(tbNo);
            while (!body.eof())
                body.delete();
            for (DataRow line : dataIn().records()) {
                body.append();
                body.current().copyValues(line);
                body.setValue("CorpNo_", getCorpNo());
                body.setValue("TBNo_", tbNo);
                body.post();
            }
            tx.commit();
            return tbNo;
        }
    }

    protected MysqlQuery openBody(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", bodyTable());
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        return ds.open();
    }

    /**
     * Sets the document TBNo_ to the Status_ given: a draft is confirmed (已生效) or voided (已作废), a
     * confirmed one goes back to draft (未生效); at the status it has, nothing changes.
     */
    public boolean update_status() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", tbNo.isEmpty());
        TBStatusEnum status = headIn.getEnum("Status_", TBStatusEnum.class);
        MysqlQuery head = openHead(tbNo);
        TBStatusEnum old = head.getEnum("Status_", TBStatusEnum.class);
        if (old == status)
            return true;
        if (status == TBStatusEnum.未生效)
            DataValidateException.stopRun(String.format("单据 %s 未生效，不需要撤销！", tbNo), old != TBStatusEnum.已生效);
        else
            DataValidateException.stopRun(String.format("单据 %s 不是草稿，不允许%s！", tbNo,
                    status == TBStatusEnum.已生效 ? "生效" : "作废"), old != TBStatusEnum.未生效);
        head.setValue("Status_", status);
        head.setValue("Final_", status == TBStatusEnum.已生效);
        head.setValue("UpdateUser_", getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();
        return true;
    }

    public boolean updateLock() throws TBNoNotFindException {
        return DocumentLock.update(this, headTable());
    }

}
