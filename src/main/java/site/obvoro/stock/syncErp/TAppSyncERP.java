/*
 * Exposes ERP synchronisation endpoints. Three of them hand the call unchanged to a fresh helper
 * object. updateManageNo takes the two-letter document type prefix of a Vine number, picks the
 * matching header table and writes the ERP number into its ManageNo_ column. updateBillAmount
 * stores a billed amount on the final reconciliation bill line for a source number and sets its
 * receivable status from that amount.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.WebMethod;
import cn.cerc.mis.core.WebService;

import org.springframework.context.annotation.Scope;

import site.obvoro.common.core.TBType;
import site.obvoro.common.finance.entity.CRBillBEntity;

@WebService(describe = "ERP系统同步服务")
@Scope("prototype")
public class TAppSyncERP extends CustomService {

    @WebMethod("取得要同步的数据, 供ERP调用")
    public DataSet download(IHandle handle, DataSet dataSet) throws ServiceException {
        return new TAppSyncERP_download().execute(handle, dataSet);
    }

    @WebMethod("更新同步记录的状态")
    public DataSet updateStatus(IHandle handle, DataSet dataSet) throws DataValidateException {
        return new TAppSyncERP_updateStatus().execute(handle, dataSet);
    }

    @WebMethod("取得料号库存")
    public DataSet getPartStock(IHandle handle, DataSet dataSet) throws ServiceException {
        return new TAppSyncERP_getPartStock().execute(handle, dataSet);
    }

    @WebMethod("更新单据的管理编号")
    public DataSet updateManageNo(IHandle handle, DataRow dataRow) throws DataValidateException {
        // All three values are required; stopRun throws when its condition is true, so nothing is
        // written for an incomplete row.
        String tbNo = dataRow.getString("VineTBNo_");
        DataValidateException.stopRun("地藤单号不允许为空！", Utils.isEmpty(tbNo));

        String erpTbNo = dataRow.getString("ERPTBNo_");
        DataValidateException.stopRun("ERP单号不允许为空！", Utils.isEmpty(erpTbNo));

        String corpNo = dataRow.getString("CorpNo_");
        DataValidateException.stopRun("corpNo不允许为空！", Utils.isEmpty(corpNo));

        // Takes the first two characters as the document type, e.g. "OD1234" gives "OD", which
        // selects OrdH below.
        String tb = Utils.copy(tbNo, 1, 2);

        // 值直接拼入 SQL, 需先转义
        erpTbNo = escapeSql(erpTbNo);
        corpNo = escapeSql(corpNo);
        tbNo = escapeSql(tbNo);

        String sql = "";
        // Several type codes share one header table, e.g. RA, RB, PA and PB all update APDeptH.
        switch (TBType.of(tb)) {
            case OD:
            case MK:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "OrdH", erpTbNo, corpNo, tbNo);
                break;
            case BC:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "TranB1H", erpTbNo, corpNo, tbNo);
                break;
            case AG:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "TranB2H", erpTbNo, corpNo, tbNo);
                break;
            case RA:
            case RB:
            case PA:
            case PB:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "APDeptH", erpTbNo, corpNo, tbNo);
                break;
            case AO:
            case BO:
            case BI:
            case ML:
            case AE:
            case BA:
            case AM:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "TranC2H", erpTbNo, corpNo, tbNo);
                break;
            case AD:
                // For AD the given number identifies a TranC2H document. The update joins on
                // ProDayH.TBNo_ equal to that document's ManageNo_, so the linked ProDayH header
                // receives the ERP number, not TranC2H.
                sql = String.format("update %s ph inner join %s ch on ph.CorpNo_=ch.CorpNo_ and ph.TBNo_=ch.ManageNo_ set ph.ManageNo_='%s' where ch.CorpNo_='%s' and ch.TBNo_='%s'",
                        "ProDayH", "TranC2H", erpTbNo, corpNo, tbNo);
                break;
            case AH:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "TranB3H", erpTbNo, corpNo, tbNo);
                break;
            case AB:
            case BG:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "TranA2H", erpTbNo, corpNo, tbNo);
                break;
            case DA:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "PurH", erpTbNo, corpNo, tbNo);
                break;
            case AR: // 收款单
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "ARCashH", erpTbNo, corpNo, tbNo);
                break;
            case AP: // 付款单
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'",
                        "APCashH", erpTbNo, corpNo, tbNo);
                break;
            // Unlisted types leave sql empty, so nothing runs and the method still reports state
            // 1.
            default:

                break;
        }

        if (!Utils.isEmpty(sql)) {
            BatchScript bs = new BatchScript(handle);
            bs.add(sql);
            bs.exec();
        }
        return new DataSet().setState(1);
    }

    /**
     * Doubles backslashes and single quotes so the value stays inside its quoted SQL literal, e.g.
     * a'b becomes a''b and a\b becomes a\\b.
     */
    private static String escapeSql(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @DataValidate(value = "TBNo_", message = "单号不允许为空！")
    public DataSet updateBillAmount(IHandle handle, DataRow dataRow) throws DataQueryException {
        String tbNo = dataRow.getString("TBNo_");
        double bAmount = dataRow.getDouble("BillAmount_");
        String corpNo = dataRow.getString("CorpNo_");
        if (Utils.isEmpty(corpNo))
            corpNo = handle.getCorpNo();

        SqlWhere sqlWhere = SqlWhere.create(CRBillBEntity.class);
        SqlText sqlText = sqlWhere
                .eq("CorpNo_", corpNo)
                .eq("SrcNo_", tbNo)
                .eq("Final_", true)
                .build();
        EntityOne<CRBillBEntity> entityOne = EntityOne.open(handle, CRBillBEntity.class, sqlText)
                .isEmptyThrow(() -> new DataQueryException("单号 %s 不存在对账单", tbNo));
        final CRBillBEntity entity = entityOne.get();
        double amount = entity.getAmount_();//对账单应收

        // Compares absolute values, so signs don't matter. A billed 500 against a receivable of
        // -500 gives 自动冲账, while 300 against 500 gives 待冲账.
        if (Math.abs(bAmount) >= Math.abs(amount)) {
            entity.setARStatus_(CRBillBEntity.ARStatusEnum.自动冲账);
        } else {
            entity.setARStatus_(CRBillBEntity.ARStatusEnum.待冲账);
        }
        entity.setBillAmount_(bAmount);
        entityOne.post(entity);
        return new DataSet().setState(1);
    }

}
