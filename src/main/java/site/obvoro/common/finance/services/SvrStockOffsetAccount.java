package site.obvoro.common.finance.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

/**
 * The offset accounts of stock (存货对方科目), in t_stock_offset_account: the account (科目) that
 * the stock moved by a receive/dispatch category for a department is booked against. A row is
 * found by the three codes together.
 */
@Component
@Scope("prototype")
public class SvrStockOffsetAccount extends CustomService {
    private static final String TABLE = "t_stock_offset_account";

    /** The rows by any of the three codes given, with the category's and the department's names. */
    public boolean search() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select a.rd_code_,r.name_ as rd_name_,a.dept_code_,d.Name_ as dept_name_,a.acc_code_,a.acc_name_");
        ds.add("from %s a", TABLE);
        ds.add("left join %s r on r.corp_no_=a.corp_no_ and r.code_=a.rd_code_", "t_receive_dispatch");
        ds.add("left join %s d on d.CorpNo_=a.corp_no_ and d.Code_=a.dept_code_", "Dept");
        SqlWhere where = ds.addWhere().eq("a.corp_no_", getCorpNo());
        for (String field : new String[] { "rd_code_", "dept_code_", "acc_code_" })
            if (headIn.hasValue(field))
                where.eq("a." + field, headIn.getString(field));
        where.build();
        ds.add("order by a.rd_code_,a.dept_code_,a.acc_code_");
        ds.open();
        dataOut().appendDataSet(ds);
        return true;
    }

    /** Adds a row: a category of t_receive_dispatch, a department (may be empty) and an account. */
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String rdCode = headIn.getString("rd_code_");
        String deptCode = headIn.getString("dept_code_");
        String accCode = headIn.getString("acc_code_");
        DataValidateException.stopRun("收发类别代码不允许为空！", rdCode.isEmpty());
        DataValidateException.stopRun("科目代码不允许为空！", accCode.isEmpty());

        MysqlQuery rd = new MysqlQuery(this);
        rd.add("select code_ from %s", "t_receive_dispatch");
        rd.addWhere().eq("corp_no_", getCorpNo()).eq("code_", rdCode).build();
        rd.open();
        DataValidateException.stopRun(String.format("收发类别 %s 不存在！", rdCode), rd.eof());

        MysqlQuery ds = open(rdCode, deptCode, accCode);
        DataValidateException.stopRun("该收发类别、部门及科目已存在，不允许重复增加！", !ds.eof());
        ds.append();
        ds.setValue("corp_no_", getCorpNo());
        ds.setValue("rd_code_", rdCode);
        ds.setValue("dept_code_", deptCode);
        ds.setValue("acc_code_", accCode);
        ds.setValue("acc_name_", headIn.getString("acc_name_"));
        ds.post();
        return true;
    }

    /** Deletes the row of the three codes. */
    public boolean delete() throws DataValidateException {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = open(headIn.getString("rd_code_"), headIn.getString("dept_code_"),
                headIn.getString("acc_code_"));
        DataValidateException.stopRun("要删除的记录不存在！", ds.eof());
        ds.delete();
        return true;
    }

    private MysqlQuery open(String rdCode, String deptCode, String accCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("corp_no_", getCorpNo()).eq("rd_code_", rdCode).eq("dept_code_", deptCode)
                .eq("acc_code_", accCode).build();
        ds.open();
        return ds;
    }

}
