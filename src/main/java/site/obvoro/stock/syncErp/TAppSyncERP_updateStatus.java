/*
 * Records the ERP outcome of one SyncERP job and can also write the ERP document number back onto
 * the local document. The request supplies UID_, Status_, Remark_ and CorpNo_. Only statuses 1 and
 * 2 are accepted, the job must exist for that corp, and its stored status must differ from the new
 * one. After the row is posted, if ERPTBNo_ is present, updateErpTBNo picks a header table from
 * the two-letter prefix of VineTBNo_ and sets that table's ManageNo_.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

import site.obvoro.common.core.TBType;

public class TAppSyncERP_updateStatus implements IService {

    @Override
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow head = dataIn.head();
        int uid = head.getInt("UID_");
        int status = head.getInt("Status_");
        String remark = head.getString("Remark_");
        String corpNo = head.getString("CorpNo_");

        // CorpNo_ is taken from the request rather than from the handle, so the caller must supply
        // it.
        if (Utils.isEmpty(corpNo))
            throw new DataValidateException("公司别不允许为空！");

        // Any status outside 1 to 2 goes to the else branch and is rejected, with the UID and the
        // value in the message.
        if (status >= 1 && status <= 2) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.setMaximum(1);
            ds.add("select * from %s ", "SyncERP");
            ds.addWhere().eq("CorpNo_", corpNo).eq("UID_", uid).build();
            ds.open();
            if (ds.eof()) {
                throw new DataValidateException(String.format("没有找到需要同步的消息ID(%d)", uid));
            }
            // Reporting the same status twice is refused, so 1 after 1 fails, while moving from 1
            // to 2 or from 2 to 1 is allowed.
            if (ds.getInt("Status_") == status) {
                throw new DataValidateException(String.format("UID(%d)状态已被变更，不允许再做修改！", uid));
            }

            ds.edit();
            ds.setValue("Status_", status);
            ds.setValue("Remark_", remark);
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("UpdateUser_", handle.getUserCode());
            ds.post();

            // 更新单据号
            if (head.exists("ERPTBNo_")) {
                updateErpTBNo(handle, head.getString("VineTBNo_"), head.getString("ERPTBNo_"), corpNo);
            }

            return new DataSet().setState(1);
        } else {
            throw new DataValidateException(String.format("UID(%d)状态不允许被变更为 %d", uid, status));
        }
    }

    private void updateErpTBNo(IHandle handle, String tbNo, String erpTbNo, String corpNo) {
        // The two-character prefix is taken from the raw number before escaping; TBType.of turns
        // it into the document type that selects the table.
        String tb = Utils.copy(tbNo, 1, 2);
        // 拼入SQL的文本先转义
        tbNo = safeText(tbNo);
        erpTbNo = safeText(erpTbNo);
        corpNo = safeText(corpNo);
        String sql = "";
        switch (TBType.of(tb)) {
            case DA:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "PurH",
                        erpTbNo, corpNo, tbNo);
                break;
            case AG:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "TranB2H",
                        erpTbNo, corpNo, tbNo);
                break;
            case OD:
            case MK:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "OrdH",
                        erpTbNo, corpNo, tbNo);
                break;
            case AR:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "ARCashH",
                        erpTbNo, corpNo, tbNo);
                break;
            case AP:
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "APCashH",
                        erpTbNo, corpNo, tbNo);
                break;
            case RA:
            case RB:
            case PA:
            case PB:
                // ERP单号写到APDeptH的ManageNo_字段
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "APDeptH",
                        erpTbNo, corpNo, tbNo);
                break;
            case AO:
            case BO:
            case BA:
            case BI:
            case AE:
            case ML:
            case AM:
                // 其他收发单的ERP单号写到TranC2H的ManageNo_字段
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "TranC2H",
                        erpTbNo, corpNo, tbNo);
                break;
            case AH:
                // ERP单号写到TranB3H的ManageNo_字段
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "TranB3H",
                        erpTbNo, corpNo, tbNo);
                break;
            case AD:
                // 领料单的ERP单号写到TranC2H所关联的ProDayH单据的ManageNo_字段
                sql = String.format("update %s ph inner join %s ch on ph.CorpNo_=ch.CorpNo_ and ph.TBNo_=ch.ManageNo_ set ph.ManageNo_='%s' where ch.CorpNo_='%s' and ch.TBNo_='%s'", "ProDayH", "TranC2H", erpTbNo, corpNo, tbNo);
                break;
            case AB:
            case BG:
                // ERP单号写到TranA2H的ManageNo_字段
                sql = String.format("update %s set ManageNo_='%s' where CorpNo_='%s' and TBNo_='%s'", "TranA2H",
                        erpTbNo, corpNo, tbNo);
                break;
            // A type with no table here leaves sql empty, so no statement runs.
            default:
                break;
        }
        if (!Utils.isEmpty(sql)) {
            BatchScript bs = new BatchScript(handle);
            bs.add(sql);
            bs.exec();
        }
    }

    private static String safeText(String value) {
        // Backslashes are doubled first and single quotes second, so a'b\ becomes a''b\\; null is
        // returned unchanged.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
