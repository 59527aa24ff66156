/*
 * Keeps the corp's receive/dispatch categories: search lists them with the tag names, append gives
 * a new one the next three-digit code, modify overwrites one by its code and delete removes it.
 * append and modify share check and save, and check runs before any row is read, so a bad name or
 * type stops the call before anything is written. Every query is limited to the caller's corp_no_.
 */
package site.obvoro.common.finance.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.admin.AdminServices;

/**
 * The receive/dispatch categories (收发类别档案) of the corp, in t_receive_dispatch (see
 * ReceiveDispatchEntity); the names of their tags are the enabled fields of "receive_dispatch".
 */
@Component
@Scope("prototype")
public class SvrReceiveDispatch extends CustomService {
    private static final String TABLE = "t_receive_dispatch";

    /** The categories by code_, type_ and a text in their code or name; the tags' names in the head. */
    public boolean search() throws Exception {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select code_,name_,type_,tag1_,tag2_,tag3_,remark_ from %s", TABLE);
        SqlWhere where = ds.addWhere().eq("corp_no_", getCorpNo());
        if (headIn.hasValue("code_"))
            where.eq("code_", headIn.getString("code_"));
        if (headIn.hasValue("type_"))
            where.eq("type_", headIn.getInt("type_"));
        // SearchText_ matches either the code or the name, and is joined to the filters above by
        // AND.
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("code_", text, SqlWhere.LinkOptionEnum.All).or().like("name_", text,
                    SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by code_");
        ds.open();
        dataOut().appendDataSet(ds);
        // Copies the head that getEnableFields answers for "receive_dispatch" into this answer's
        // head, beside the rows.
        dataOut().head().copyValues(AdminServices.SvrSalaryFuncColDefine.getEnableFields
                .callLocal(this, DataRow.of("TCode_", "receive_dispatch")).getHeadOutElseThrow());
        return true;
    }

    /** Adds a category under the next free code (001, 002, ...). */
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        check(headIn);
        MysqlQuery max = new MysqlQuery(this);
        // Reads the highest code as a number across the corp's categories: with "012" the highest,
        // 12 + 1 is formatted as "013"; past 999 the code grows to four digits.
        max.add("select max(cast(code_ as unsigned)) as code_ from %s", TABLE);
        max.addWhere().eq("corp_no_", getCorpNo()).build();
        max.open();
        String code = String.format("%03d", max.getInt("code_") + 1);

        MysqlQuery ds = open(code);
        ds.append();
        ds.setValue("corp_no_", getCorpNo());
        ds.setValue("code_", code);
        save(ds, headIn);
        dataOut().head().setValue("code_", code);
        return true;
    }

    /** Changes the category of code_. */
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("code_");
        // modify takes the code from the head, whereas append picks the code itself.
        DataValidateException.stopRun("收发编码不允许为空！", code.isEmpty());
        check(headIn);
        MysqlQuery ds = open(code);
        // A missing code stops the call before save, so modify never inserts a row.
        DataValidateException.stopRun(String.format("收发类别 %s 不存在！", code), ds.eof());
        save(ds, headIn);
        return true;
    }

    /** Deletes the category of code_. */
    public boolean delete() throws DataValidateException {
        String code = dataIn().head().getString("code_");
        DataValidateException.stopRun("收发编码不允许为空！", code.isEmpty());
        MysqlQuery ds = open(code);
        DataValidateException.stopRun(String.format("收发类别 %s 不存在！", code), ds.eof());
        ds.delete();
        return true;
    }

    private static void check(DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("收发类别名称不允许为空！", headIn.getString("name_").trim().isEmpty());
        String type = headIn.getString("type_");
        // type_ must read exactly "0" or "1"; text such as "01" fails here, even though save
        // stores the value as an integer.
        DataValidateException.stopRun("收发类别只能是收或发！", !"0".equals(type) && !"1".equals(type));
    }

    private MysqlQuery open(String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("corp_no_", getCorpNo()).eq("code_", code).build();
        ds.open();
        return ds;
    }

    private static void save(MysqlQuery ds, DataRow headIn) {
        // The name is stored trimmed, as check tested it; code_ and corp_no_ stay as the caller
        // set them.
        ds.setValue("name_", headIn.getString("name_").trim());
        ds.setValue("type_", headIn.getInt("type_"));
        for (String field : new String[] { "tag1_", "tag2_", "tag3_", "remark_" })
            ds.setValue(field, headIn.getString(field));
        ds.post();
    }

}
