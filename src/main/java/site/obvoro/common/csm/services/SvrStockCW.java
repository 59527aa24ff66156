package site.obvoro.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/**
 * The warehouses a cloud warehouse corp (the signed-in corp of the call) keeps for its client
 * corps (net_corp_no_), in t_cw_entrust_list.
 */
@Component
public class SvrStockCW implements IService {

    /** The warehouses kept for the client corp, of one kind (repaired_cw_) when given. */
    public DataSet Download(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("net_corp_no_"))
            f.byField("net_corp_no_", headIn.getString("net_corp_no_"));
        if (headIn.hasValue("repaired_cw_"))
            f.byField("repaired_cw_", headIn.getInt("repaired_cw_"));
        f.add("select * from %s", "t_cw_entrust_list");
        f.setOrderText("order by it_,csm_cw_code_");
        return new DataSet().appendDataSet(f.open()).setOk();
    }

    /** Keeps a client corp's warehouse: net_cw_code_ is its code here, csm_cw_code_ the client's. */
    public DataSet Append(IHandle handle, DataRow headIn) throws DataValidateException {
        String netCwCode = headIn.getString("net_cw_code_");
        DataValidateException.stopRun("云仓仓别不允许为空！", netCwCode.isEmpty());
        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        f.byField("net_cw_code_", netCwCode);
        f.add("select * from %s", "t_cw_entrust_list");
        MysqlQuery ds = f.open();
        DataValidateException.stopRun(String.format("云仓仓别 %s 已经存在！", netCwCode), !ds.eof());
        ds.append();
        ds.setValue("corp_no_", handle.getCorpNo());
        for (String field : new String[] { "net_corp_no_", "net_cw_code_", "csm_cw_code_", "default_", "it_",
                "stock_state_", "repaired_cw_", "used_", "remark_" })
            ds.setValue(field, headIn.getValue(field));
        ds.post();
        return new DataSet().setOk();
    }

}
