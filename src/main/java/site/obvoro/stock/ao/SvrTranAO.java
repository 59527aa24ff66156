/*
 * Provides the services behind "other inbound" receipt documents of type AO. Each document has a
 * header row in TranC2H, body lines in TranC2B and, for lot-managed parts, optional per-box rows
 * in t_proday_detail. The box methods take an explicit handle, edit box rows, then call
 * updateTranC2B so that body quantities follow the box totals. The document methods use the
 * service's own dataIn()/dataOut(). append creates a draft and modify saves it. update_status
 * routes to updateStatus1, updateStatus0 or updateStatus3, which confirm, revert or void the
 * document; each loads its header and body through openTranDetail. Stock postings go through
 * UpdateManager books, or into a queue for cloud-warehouse documents processed asynchronously.
 */
package site.obvoro.stock.ao;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableUpdateCWByBill;
import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.csm.queue.QueueUpdatePartStock;
import site.obvoro.common.csm.queue.RemoteSyncQueueData;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.common.u9.SearchU9Impl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AO;

/**
 * Spring creates a new prototype-scoped instance per lookup. The instance methods therefore read
 * and write this instance's dataIn()/dataOut() without interfering with other calls. Status values
 * used throughout are 0 for a draft, 1 for effective, -1 for voided and 2 for a document waiting
 * in workflow, which is set by updateStatus1.
 */
@Description("其他入库单")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-24")
public class SvrTranAO extends CustomService {

    /**
     * Deletes one box row identified by UID_ and recomputes the body quantities of its document.
     * The delete is refused when the parent header is missing, effective (1) or voided (-1), so
     * only draft or workflow-pending documents can lose boxes. Returns an empty DataSet with state
     * 1 on success.
     */
    public DataSet deleteProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("记录号不允许为空！", "".equals(uid));

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_proday_detail");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("UID_", uid);
        where.build();
        query.open();
        DataValidateException.stopRun("记录不存在，无法删除", query.eof());
        // The document number must be read before the delete, because after query.delete() the
        // row, and with it TBNo_, is gone while updateTranC2B still needs it.
        String tbNo = query.getString("TBNo_"); // 记住单号，以便最后处理
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select Status_ from %s", "TranC2H");
        SqlWhere mqWhere = mq.addWhere();
        mqWhere.eq("CorpNo_", handle.getCorpNo());
        mqWhere.eq("TBNo_", tbNo);
        mqWhere.build();
        // Opened read-only because it is only used to check Status_; the three stopRun calls below
        // read that status from the first matching header row.
        mq.openReadonly();
        DataValidateException.stopRun(String.format("其他入库单 %s 不存在！", tbNo), mq.eof());
        DataValidateException.stopRun(String.format("其他入库单 %s 已生效！,不允许删除数据", tbNo), mq.getInt("Status_") == 1);
        DataValidateException.stopRun(String.format("其他入库单 %s 已作废！,不允许删除数据", tbNo), mq.getInt("Status_") == -1);
        // Deleting the box and rewriting the body sums happen inside one transaction and are
        // committed together, so the body Num_ is not left out of step with the remaining boxes
        // when the rollup throws.
        try (Transaction tx = new Transaction(handle)) {
            query.delete();
            updateTranC2B(handle, tbNo);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * Copies one box row into a new box of the same document. The new box gets the next box number
     * for today and a lot number built from the department prefix, today's date and that box
     * number. Only an effective header blocks the copy here. Afterwards the body quantities are
     * re-summed through updateTranC2B.
     */
    public DataSet copyProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("记录号不允许为空！", "".equals(uid));

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "t_proday_detail");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("UID_", uid);
        where.build();
        query.open();
        DataValidateException.stopRun("记录不存在，无法复制", query.eof());
        String tbNo = query.getString("TBNo_"); // 记住单号，以便最后处理
        // Starts empty and stays empty when the header has no DeptCode_. In that case the lot
        // number is only date plus box number, and the maximum-box query below matches lots
        // without a prefix restriction.
        String remark = ""; // 记住入库单部门对应批号前缀
        MysqlQuery dsH = new MysqlQuery(handle);
        MysqlQuery max = new MysqlQuery(handle);
        dsH.add("select DeptCode_,Status_ from %s", "TranC2H");
        SqlWhere hWhere = dsH.addWhere();
        hWhere.eq("CorpNo_", handle.getCorpNo());
        hWhere.eq("TBNo_", tbNo);
        hWhere.build();
        dsH.openReadonly();
        if (dsH.getInt("Status_") == 1) {
            throw new WorkingException("其他入库单已生效，不允许复制，请重新进入此页面！");
        }
        if (!Utils.isEmpty(dsH.getString("DeptCode_"))) {
            // A department code that is set but unknown aborts the copy with a validation error
            // instead of silently using an empty prefix.
            DeptEntity entity = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_")).orElseThrow(() -> new DataValidateException("部门代码不存在！"));
            remark = entity.getRemark_();
        }

        // Finds the highest box number among rows created today whose lot number starts with the
        // department prefix. Box numbers therefore count per day and per prefix, not per document.
        max.add("select max(BoxNo_) as BoxNo_ from %s", "t_proday_detail");
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(),
                new FastDate(), remark);
        max.open();
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "t_proday_detail");
        SqlWhere tmpWhere = cdsTmp.addWhere();
        tmpWhere.eq("CorpNo_", handle.getCorpNo());
        tmpWhere.eq("TBNo_", tbNo);
        tmpWhere.build();
        cdsTmp.add("order by BoxNo_");
        cdsTmp.open();

        // The next free box number is the current maximum plus one, or 1 when the query yields no
        // row.
        int lastNo = max.eof() ? 1 : max.getInt("BoxNo_") + 1; // 记住当天最大箱号
        String no = "000";
        String date = new Datetime().format("yyMMdd");
        try (Transaction tx = new Transaction(handle)) {
            cdsTmp.append();
            cdsTmp.copyRecord(query.current());
            // Left-pads the counter to three digits by prepending "000" and keeping the last three
            // characters. For example, 7 gives "0007" and then "007", 42 gives "042", and 1234
            // gives "234".
            String newBoxNo = no + lastNo;
            cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
            // For example, prefix "K" with box "007" yields "K" + the six-digit yyMMdd date +
            // "007". The box number is read back from the record so the lot number matches exactly
            // what was stored in BoxNo_.
            cdsTmp.setValue("LotNo_", remark + date + cdsTmp.getString("BoxNo_"));
            cdsTmp.post();
            updateTranC2B(handle, tbNo);
            tx.commit();
        }

        return new DataSet().setState(1);
    }

    /**
     * Saves edited box rows of one document in two passes. The first pass rejects the whole
     * request if any incoming lot number is already held by a different row of the company, so no
     * write happens on a duplicate. The second pass, inside a transaction, overwrites the editable
     * fields of each existing row and then re-sums the body quantities.
     */
    public DataSet saveProdayDetail(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        String tbNo = dataIn.head().getString("TBNo_"); // 记住单号，以便最后处理

        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Status_ from %s", "TranC2H");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("TBNo_", tbNo);
        where.build();
        query.openReadonly();
        DataValidateException.stopRun(String.format("其他入库单 %s 不存在！", tbNo), query.eof());
        DataValidateException.stopRun(String.format("其他入库单 %s 已生效！,不允许修改数据", tbNo), query.getInt("Status_") == 1);
        DataValidateException.stopRun(String.format("其他入库单 %s 已作废！,不允许修改数据", tbNo), query.getInt("Status_") == -1);
        //判断重复批号不能保存
        while (dataIn.fetch()) {
            // A row keeps its own lot number without conflict: the lookup below only fails when
            // the found row's UID_ differs from this incoming UID_.
            String uid = dataIn.getString("UID_");
            MysqlQuery lotQuery = new MysqlQuery(handle);
            lotQuery.add("select * from %s", "t_proday_detail");
            SqlWhere lotWhere = lotQuery.addWhere();
            lotWhere.eq("CorpNo_", handle.getCorpNo());
            lotWhere.eq("LotNo_", dataIn.getString("LotNo_"));
            lotWhere.build();
            lotQuery.openReadonly();
            // Only the first row found for the lot number is compared. For example, saving lot
            // "A001" on UID x passes when "A001" belongs to x, and fails when it belongs to y.
            if (!lotQuery.eof() && !lotQuery.getString("UID_").equals(uid)) {
                throw new WorkingException("批号已存在");
            }
        }
        try (Transaction tx = new Transaction(handle)) {
            // Rewinds dataIn, which the validation loop above fetched to its end, so the update
            // loop sees every incoming row again.
            dataIn.first();
            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                MysqlQuery detail = new MysqlQuery(handle);
                detail.add("select * from %s", "t_proday_detail");
                SqlWhere detailWhere = detail.addWhere();
                detailWhere.eq("CorpNo_", handle.getCorpNo());
                detailWhere.eq("UID_", uid);
                detailWhere.build();
                detail.open();
                // Incoming rows whose UID_ no longer exists are skipped without error; this method
                // never inserts new box rows.
                if (detail.eof()) {
                    continue;
                }
                detail.edit();
                detail.setValue("RC_", dataIn.getString("RC_"));
                detail.setValue("FK_", dataIn.getString("FK_"));
                detail.setValue("FAW_", dataIn.getString("FAW_"));
                detail.setValue("JTS_", dataIn.getString("JTS_"));
                detail.setValue("Num_", dataIn.getDouble("Num_"));
                detail.setValue("GrossWeight_", dataIn.getDouble("GrossWeight_"));
                detail.setValue("NetWeight_", dataIn.getDouble("NetWeight_"));
                detail.setValue("Remark_", dataIn.getString("Remark_"));
                detail.setValue("EnDesc_", dataIn.getString("EnDesc_"));
                // The editor and edit time are stamped on every row written, whether or not any
                // value actually changed.
                detail.setValue("UpdateUser_", handle.getUserCode());
                detail.setValue("UpdateDate_", new Datetime());
                detail.setValue("LotNo_", dataIn.getString("LotNo_"));
                detail.post();
            }
            // Runs after all rows are posted, so the body sums include every edited Num_ from this
            // request.
            updateTranC2B(handle, tbNo);
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    /**
     * 按分箱数据汇总，回写入库单身数量
     */
    private void updateTranC2B(IHandle handle, String tbNo) {
        // Groups the document's box rows by PartCode_ with summed Num_, then writes each sum onto
        // every body line of the same part. Body lines whose part has no box rows keep their
        // current Num_. Num1_ follows Rate1_ as a divisor: with a sum of 120 and Rate1_ 12, Num1_
        // becomes 10. A Rate1_ of 0 is replaced by 1 so that Num1_ equals Num_ and no division by
        // zero occurs.
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select OrdNo_,OrdIt_,PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        SqlWhere where = ds.addWhere();
        where.eq("CorpNo_", handle.getCorpNo());
        where.eq("TBNo_", tbNo);
        where.build();
        // Sums are per part code only; two body lines with the same part both receive the same
        // full total.
        ds.add("group by PartCode_");
        ds.open();

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "TranC2B");
        SqlWhere tmpWhere = cdsTmp.addWhere();
        tmpWhere.eq("CorpNo_", handle.getCorpNo());
        tmpWhere.eq("TBNo_", tbNo);
        tmpWhere.build();
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            // locate positions ds on the matching part row, so the following getDouble calls read
            // that part's total.
            if (ds.locate("PartCode_", cdsTmp.getString("PartCode_"))) {
                cdsTmp.edit();
                cdsTmp.setValue("Num_", ds.getDouble("Num_"));
                if (cdsTmp.getDouble("Rate1_") == 0) {
                    cdsTmp.setValue("Rate1_", 1);
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_"));
                } else {
                    cdsTmp.setValue("Num1_",
                            ds.getDouble("Num_") / cdsTmp.getDouble("Rate1_"));
                }
                cdsTmp.post();
            }
        }
    }

    /**
     * Generates missing box rows for a document and returns all of its boxes. For each body line
     * of a lot-managed part that has no boxes yet, the line quantity is split into boxes of the
     * part's BoxNum_, with the last box taking the remainder. Parts that already have at least one
     * box are left untouched. Each appended box is posted on its own, without a surrounding
     * transaction.
     */
    public DataSet searchProdayDetail(IHandle handle, DataRow headIn)
            throws DataValidateException, TBNoNotFindException, WorkingException {
        //获取界面出入的单据编号
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("入库单号不允许为空！", "".equals(tbNo));

        //从入库单身根据状码取生产商品，箱数,没有启批号管理的过滤掉
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.PartCode_,b.OrdNo_,b.OrdIt_,b.Num_,p.BoxNum_,p.EnDesc_");
        dsB.add("from %s b", "TranC2B");
        // The inner join with UseLotNumber_=1 drops body lines whose part is not lot-managed, as
        // well as lines whose part is missing from PartInfo. Only the remaining lines can get
        // boxes.
        dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ and p.UseLotNumber_=1", "PartInfo");
        SqlWhere bWhere = dsB.addWhere();
        bWhere.eq("b.CorpNo_", handle.getCorpNo());
        bWhere.eq("b.TBNo_", tbNo);
        bWhere.build();
        dsB.openReadonly();

        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select ManageNo_ from %s", "TranC2H");
        SqlWhere hWhere = dsH.addWhere();
        hWhere.eq("CorpNo_", handle.getCorpNo());
        hWhere.eq("TBNo_", tbNo);
        hWhere.build();
        dsH.openReadonly();

        //从分箱表中根据状码取已生成的分箱记录号
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "t_proday_detail");
        SqlWhere tmpWhere = cdsTmp.addWhere();
        tmpWhere.eq("CorpNo_", handle.getCorpNo());
        tmpWhere.eq("TBNo_", tbNo);
        tmpWhere.build();
        // Holds every existing box of the document. It is used both to test whether a part already
        // has boxes and as the target that new boxes are appended to.
        cdsTmp.open();

        // The lot prefix is the header's ManageNo_, or today's yyMMdd when ManageNo_ is empty.
        String manageNo = ""; // 箱规号
        if (!Utils.isEmpty(dsH.getString("ManageNo_"))) {
            manageNo = dsH.getString("ManageNo_");
        } else {
            manageNo = new Datetime().format("yyMMdd");
        }

        // 再取最大的箱号
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select max(BoxNo_) as BoxNo_ from %s", "t_proday_detail");
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(),
                new FastDate(), manageNo);
        max.open();
        // The counter continues across all parts generated in this call, so boxes created together
        // never share a box number.
        int lastNo = max.eof() ? 1 : max.getInt("BoxNo_") + 1; // 记住当天最大箱号

        String no = "000";

        while (dsB.fetch()) {
            // 判断单身记录在分箱表里没有，就生成分症表记录
            if (!cdsTmp.locate("PartCode_", dsB.getString("PartCode_"))) {
                // 计算需要生成多少箱
                DataValidateException.stopRun(String.format("商品 %s 未设置装箱数，无法生成分箱数据！",
                        dsB.getString("PartCode_")), dsB.getDouble("BoxNum_") == 0);
                // The stopRun above guards this division against a zero box size. For example,
                // Num_ 250 with BoxNum_ 100 gives size 2 and a remainder of 50.
                int size = (int) (dsB.getDouble("Num_") / dsB.getDouble("BoxNum_"));
                // The remainder is rounded to two decimals before the test. A tiny floating-point
                // rest from a non-integral division therefore does not add an extra, almost empty
                // box.
                double remainder = Utils.roundTo(dsB.getDouble("Num_") % dsB.getDouble("BoxNum_"), -2); // 记住余数
                // With a positive remainder one more box is needed. In the example 250 / 100
                // becomes three boxes holding 100, 100 and 50.
                if (remainder > 0) {
                    size = size + 1;
                }
                for (int i = 1; i <= size; i++) {
                    cdsTmp.append();
                    cdsTmp.setValue("CorpNo_", handle.getCorpNo()); // 公司别
                    cdsTmp.setValue("TBNo_", tbNo); // 单号
                    cdsTmp.setValue("PartCode_",
                            dsB.getString("PartCode_")); // 产品代码
                    cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_")); // 英文名称
                    String newBoxNo = no + lastNo;
                    // The counter advances right after use, so the next appended box, even one of
                    // another part, gets the following number.
                    lastNo = lastNo + 1;
                    cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3)); // 箱号(自动生成)
                    cdsTmp.setValue("LotNo_", manageNo + cdsTmp.getString("BoxNo_")); // 批号 = 管理号 + 箱号
                    // Only the final box of a line carries the remainder; every other box gets the
                    // full BoxNum_.
                    if (i == size && remainder > 0) {
                        cdsTmp.setValue("Num_",
                                remainder); // 本箱入库数
                    } else {
                        cdsTmp.setValue("Num_",
                                dsB.getDouble("BoxNum_")); // 本箱入库数
                    }
                    // New boxes start with no compensation quantity and Reject_ 1.
                    cdsTmp.setValue("CompensateNum_", 0); // 返修数
                    cdsTmp.setValue("Reject_", 1); // 状态
                    cdsTmp.setValue("AppDate_", new Datetime());
                    cdsTmp.setValue("AppUser_", handle.getUserCode());
                    cdsTmp.setValue("UpdateDate_", new Datetime());
                    cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                    cdsTmp.post();
                }
            }
        }

        // Re-reads all boxes of the document, including the ones just generated, joined with
        // PartInfo for Desc_ and Spec_. They are ordered by part and box number for display.
        MysqlQuery query14 = new MysqlQuery(handle);
        query14.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,d.FAW_,");
        query14.add("d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Reject_,d.Remark_,d.CompensateNum_");
        query14.add("from %s d", "t_proday_detail");
        query14.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        SqlWhere dWhere = query14.addWhere();
        dWhere.eq("d.CorpNo_", handle.getCorpNo());
        dWhere.eq("d.TBNo_", tbNo);
        dWhere.build();
        query14.add("order by d.PartCode_,d.BoxNo_");
        query14.open();
        return query14.setState(1).disableStorage();
    }

    /**
     * Lists AO headers of the current company filtered by the optional inputs. Each row is then
     * enriched with its department name and, for documents in workflow, the audit record text.
     */
    public boolean search() throws ServiceExecuteException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        // The range is applied only when TBDate_From is given; TBDate_To is read together with it.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        f.byField("TB_", TBType.AO.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("Status_")) {
            // A Status_ of -1, 0, 1 or 2 filters on that exact value. -2 or any lower value
            // selects everything not voided through Status_>-1.
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against both Remark_ and ManageNo_ through byLink.
            f.byLink(new String[]{"Remark_", "ManageNo_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
        }
        //设置导表行数
        if (headIn.hasValue("MaxRecord_")) {
            // Caps the number of header rows returned at MaxRecord_.
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select * from %s", "TranC2H");
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        // Department names are resolved through one batch cache instead of a query per row.
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut().fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_,
                    dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
            // 处于终审状态 则获取签核记录
            if (dataOut().getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord
                        .callLocal(this, DataRow.of("TBNo_", dataOut().getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow().getString("result");
                dataOut().setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }

        return true;
    }

    /**
     * Creates a new draft AO header and returns its stored values in the output head. The document
     * number comes from BuildTBNo, with the company's belong-corp code when ObvoroCommon returns a
     * non-empty one. Opening the entity with that number throws when a header already exists, so a
     * number collision fails instead of overwriting.
     */
    public boolean append() throws WorkingException {
        DataRow headIn = dataIn().head();

        String corpCode = ObvoroCommon.getBelongCorpCode(this);
        String tbNo;
        if ("".equals(corpCode)) {
            tbNo = BuildTBNo.CreateOfTB(this, TBType.AO);
        } else {
            tbNo = BuildTBNo.CreateOfTB(this, TBType.AO, corpCode);
        }
        EntityOne<Tranc2hEntity> ocH =
                EntityOne.open(this, Tranc2hEntity.class, tbNo).isPresentThrow(() -> new WorkingException("单号已存在！"));
        ocH.orElseInsert(item -> {
            item.setID_(Utils.newGuid());
            item.setCorpNo_(getCorpNo());
            item.setTB_(TBType.AO.name());
            item.setTBDate_(new FastDate());
            // exists, not hasValue, is tested here. A WHCode_ field that is present but empty is
            // taken as sent; the company default from DefaultCWCode is used only when the field is
            // absent altogether.
            item.setWHCode_(headIn.exists("WHCode_") ? headIn.getString("WHCode_")
                    : DefaultCWCode.getString(this));
            item.setManageNo_(headIn.hasValue("ManageNo_") ? headIn.getString("ManageNo_") : "");
            item.setRemark_(headIn.hasValue("Remark_") ? headIn.getString("Remark_") : "");
            item.setTBNo_(tbNo);
            item.setCurrency_("CNY");
            item.setDeptCode_(headIn.getString("DeptCode_"));
            // 判断单据类型
            item.setType_(headIn.hasValue("isSync") ? Tranc2hEntity.TypeEnum.云仓管理盘点
                    : Tranc2hEntity.TypeEnum.停线手动盘点);
            // A new header starts as draft (0), not final, with exchange rate 1, no tax and a zero
            // original total. The total is later filled by modify and updateStatus1.
            item.setStatus_(0);
            item.setExRate_(1.0);
            item.setFinal_(false);
            item.setPayType_(1);
            item.setTax_(0.0);
            item.setTOriAmount_(0.0);
            item.setUpdateUser_(getUserCode());
            item.setUpdateDate_(new Datetime());
            item.setAppUser_(getUserCode());
            item.setAppDate_(new Datetime());
            // The belong-corp code, which may be empty, is also stored as the cost company.
            item.setCostCorpNo_(corpCode);
            item.setToCost_(false);
        });
        dataOut().head().copyValues(ocH.dataSet().current());
        return true;
    }

    /**
     * Returns one document for editing: the header with resolved department, receive/dispatch
     * category and user names in the output head, followed by its body lines ordered by line
     * number.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();

        //获取界面出入的单据编号
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranC2H");
        SqlWhere hWhere = dsH.addWhere();
        hWhere.eq("CorpNo_", getCorpNo());
        hWhere.eq("TBNo_", tbNo);
        hWhere.build();
        dsH.open();
        // A missing header stops here before any name lookup reads from it.
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());
        dataOut().head().copyValues(dsH.current());
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<ReceiveDispatchEntity> RDBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_,
                dsH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName_", deptName);

        String RDName = RDBatch.getOrDefault(ReceiveDispatchEntity::getName_,
                dsH.getString("RDCode_"));
        dataOut().head().setValue("RDName_", RDName);

        String updateUser = dsH.getString("UpdateUser_");
        // UserList translates the stored user codes into display names for the last editor and the
        // creator.
        dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        dataOut().head().setValue("AppName_", UserList.getName(appUser));

        //获取单身纪录
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s b", "TranC2B");
        SqlWhere bWhere = dsB.addWhere();
        bWhere.eq("CorpNo_", getCorpNo());
        bWhere.eq("TBNo_", tbNo);
        bWhere.build();
        dsB.add("order by TBNo_,It_");
        dsB.open();
        while (dsB.fetch()) {
            dsB.setValue("id", dsB.recNo() + "_"); //生成假主键(让datagrid中的每一条记录都有唯一id值) 例如：1_,2_
        }
        dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * Saves a draft document. Inside one transaction it updates the header, deletes body lines not
     * sent back, inserts or edits the sent lines, recomputes the header total and renumbers the
     * lines. Effective documents are refused both by the Final_ flag in the input and by the
     * stored Status_. Nothing is committed when any check throws.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new DataValidateException("单据编号不允许为空！");
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", "TranC2H");
            SqlWhere hWhere = cdsTranH.addWhere();
            hWhere.eq("CorpNo_", getCorpNo());
            hWhere.eq("TBNo_", tbNo);
            hWhere.build();
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }
            if (cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }
            String manageNo = cdsTranH.getString("ManageNo_");
            // For one specific company, and only when the manage number starts with the AH type
            // name, unit prices are taken from the part master instead of the input. See the
            // isTCAH branch below.
            boolean isTCAH = "240084".equals(getCorpNo()) && manageNo.startsWith(TBType.AH.name());

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "TranC2B");
            SqlWhere bWhere = cdsTranB.addWhere();
            bWhere.eq("CorpNo_", getCorpNo());
            bWhere.eq("TBNo_", tbNo);
            bWhere.build();
            cdsTranB.open();

            //获取界面传入仓别
            String whCode = headIn.getString("WHCode_");
            // A warehouse is required on input even when warehouse control is off, because the
            // body lines copy it below.
            if (Utils.isEmpty(whCode)) {
                throw new DataValidateException("仓别不允许为空！");
            }
            //修改单头
            cdsTranH.edit();
            //单据日期
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }
            //部门
            if (headIn.hasValue("DeptCode_")) {
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            }
            //管理号
            if (headIn.hasValue("ManageNo_")) {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }
            //类别
            if (headIn.hasValue("RDCode_")) {
                cdsTranH.setValue("RDCode_", headIn.getString("RDCode_"));
            }
            // 传入仓别设定
            TWHControl whs = TWHControl.getWHControl(this);
            cdsTranH.setValue("WHCode_", whCode);
            // Without warehouse control the header warehouse is forced to the fixed literal
            // whatever was sent. The lines still receive the input whCode in the switch below.
            if (whs == TWHControl.whcNone) {
                cdsTranH.setValue("WHCode_", "仓库");
            }
            //备注
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            //单身修改
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (!dataIn().locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();//传入没有的记录，该记录就删除
                } else {
                    cdsTranB.next();
                }
            }
            // More than 500 incoming lines aborts the save. The deletions above are inside the
            // same uncommitted transaction.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);
            //累加单身金额
            double oriAmount = 0;
            double totalAmount = 0;
            dataIn().first();
            while (dataIn().fetch()) {
                int it = dataIn().getInt("It_");
                // A line number already stored edits that line. An unknown number appends a new
                // line with a fresh UpdateKey_, and only the six listed descriptive fields are
                // copied from the input.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.setValue("PartCode_", dataIn().getString("PartCode_"));
                    cdsTranB.copyRecord(dataIn().current(),
                            new String[]{"Desc_", "Spec_", "Unit_", "SpareNum_", "CostUP_", "Final_"});
                }

                //获取实体内仓别
                String tmp = cdsTranB.getString("CWCode_");
                switch (whs) {
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode); // 单身仓别取单头仓别
                        break;
                    case whcBody:
                        // With line-level warehouse control each line must carry its own non-blank
                        // warehouse; a blank one aborts the whole save.
                        if (!Utils.isEmpty(Utils.trim(dataIn().getString("CWCode_")))) {
                            cdsTranB.setValue("CWCode_", dataIn().getString("CWCode_")); //接收用户填写的仓别
                        } else {
                            throw new DataValidateException("单身仓别不允许为空");
                        }
                        break;
                    default:
                        break;
                }
                // CurStock_ is refreshed only when the line's warehouse changed. It is the stock
                // of that warehouse when warehouse management is on, otherwise the company-wide
                // stock of the part.
                if (!tmp.equals(cdsTranB.getString("CWCode_"))) {
                    //获取料件库存
                    String partCode = dataIn().getString("PartCode_");
                    double stockNum = 0;
                    if (EnableWHManage.isOn(this)) {
                        stockNum = GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_")); //启用仓库管理
                    } else {
                        stockNum = GetStockTotal.getStockNum(this, getCorpNo(), partCode); //未启用仓库管理
                    }
                    cdsTranB.setValue("CurStock_", stockNum);
                }

                cdsTranB.setValue("Num_", dataIn().getDouble("Num_"));
                // In the special-company case the unit price is the part's InUP_ and the amount is
                // recomputed, for example InUP_ 2.5 × Num_ 40 = 100. Otherwise price and amount
                // are taken as sent.
                if (isTCAH) {
                    PartinfoEntity part =
                            EntityOne.open(this,
                                    PartinfoEntity.class, cdsTranB.getString("PartCode_"))
                                    .get();
                    double inUP = part.getInUP_();
                    cdsTranB.setValue("OriUP_", inUP);
                    cdsTranB.setValue("OriAmount_", inUP * dataIn().getDouble("Num_"));
                } else {
                    cdsTranB.setValue("OriUP_", dataIn().getDouble("OriUP_"));
                    cdsTranB.setValue("OriAmount_", dataIn().getDouble("OriAmount_"));
                }
                cdsTranB.setValue("Remark_", dataIn().getString("Remark_"));
                cdsTranB.setValue("DefaultCW_", dataIn().getString("DefaultCW_"));
                cdsTranB.post();
                // The amount read back after post is accumulated into the header's pre-tax total.
                oriAmount = cdsTranB.getDouble("OriAmount_");
                totalAmount = totalAmount + oriAmount;
            }
            // 修改其它入库单头档税前原币字段
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", totalAmount);
            cdsTranH.post();

            setBodyReindex(cdsTranB);
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    /**
     * Rewrites It_ with each record's position in the query, so line numbers become 1..n in the
     * current record order.
     */
    private void setBodyReindex(MysqlQuery cdsTranB) {
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Changes a document's status according to the incoming Status_: -1 voids, 0 reverts an
     * effective document to draft and 1 confirms. The matching helper runs inside a transaction
     * that is committed only when it returns true. After the commit, accounting transfer, U9 sync
     * and cost queuing follow, except when the confirm was diverted into workflow.
     */
    public boolean update_status() throws ServiceException, DataException {
        DataRow headIn = dataIn().head();
        int status = headIn.getInt("Status_");
        String tbNo = headIn.getString("TBNo_");
        // Both queries are handed empty to the helper, which opens them. They remain readable here
        // afterwards, for example for TBDate_ when sending to accounting.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result = false;
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case -1:
                    result = updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    result = updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    result = updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            // A helper that throws leaves result false, so the transaction closes without commit
            // and none of the follow-up steps below run.
            if (result) {
                tx.commit();
            }
        }
        if (result) {
            // Accounting transfer is skipped for asynchronous calls and for confirms that
            // updateStatus1 only parked in workflow; the WorkFlow_ flag is set in the output head.
            if (!dataIn().head().getBoolean("isAsync") && !dataOut().head().getBoolean("WorkFlow_")) {
                AcSourceDataEntity.TbStateEnum tse = null;
                switch (status) {
                    case -1:
                        tse = AcSourceDataEntity.TbStateEnum.作废;
                        break;
                    case 0:
                        tse = AcSourceDataEntity.TbStateEnum.草稿;
                        break;
                    case 1:
                        tse = AcSourceDataEntity.TbStateEnum.生效;
                        break;
                    // Unreachable in practice, because the first switch already throws for any
                    // status other than -1, 0 or 1.
                    default:
                        throw new DataValidateException("Unexpected value: " + status);
                }
                AcSourceDataEntity.TbStateEnum state = tse;
                ITransferAcc bean = ITransferAcc.getBean(TBType.AO);
                if (bean != null) {
                    // TBDate_ is read from the header after the helper ran. When updateStatus1
                    // moved the date to today, the transfer uses the new date.
                    bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"),
                            TBType.AO, state);
                }
            }
        }
        if (result) {
            if (!dataOut().head().getBoolean("WorkFlow_")) {
                // U9 sync runs for all three transitions, voiding included, whenever the
                // SearchU9Impl plugin is available.
                Optional<SearchU9Impl> pluginsOne =
                        PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
                if (pluginsOne.isPresent()) {
                    // 同步信息到U9
                    pluginsOne.get().syncToU9(this, tbNo, status);
                }
                // 生效或撤销时，若采用移动加权平均法则加入成本计算队列
                if (status == 0 || status == 1) {
                    // Only confirm and revert change stock, so only these two queue a cost
                    // recalculation, and only under the moving weighted average method.
                    CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
                    if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                        CostPriceData data = new CostPriceData(tbNo, status);
                        QueueCostPrice queue = new QueueCostPrice();
                        queue.appendToLocal(this, data);
                    }
                }
            }
        }
        return true;
    }

    // 撤销流程
    public boolean updateFlowH_B() throws TBNoNotFindException, DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        // 单号不允许为空！
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        WorkflowConfig.updateFlowH_B(this, tbNo);
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranC2H");
        SqlWhere hWhere = dsH.addWhere();
        hWhere.eq("CorpNo_", getCorpNo());
        hWhere.eq("TBNo_", tbNo);
        hWhere.build();
        dsH.open();
        if (dsH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        if (dsH.getInt("Status_") == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }

        // 修改单头
        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    /**
     * Reverts an effective document to draft by booking every line's stock back out. Before any
     * change, a chain of checks must pass: permission, accounting transfer, origin of the manage
     * number, closed period, cloud warehouse and current status. For cloud-warehouse documents
     * processed asynchronously, the stock update is queued instead of executed.
     */
    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        //检查撤销权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ao");
        // The cancel permission is checked only for interactive calls; asynchronous callers bypass
        // it.
        DataValidateException.stopRun("您没有其他入库单撤销权限，不允许撤销！",
                !ps.isCancel() && !isAsync);

        ITransferAcc bean = ITransferAcc.getBean(TBType.AO);
        // Once the document has been transferred to accounting it can no longer be reverted.
        if (bean != null && bean.isToAcc(this, tbNo)) {
            throw new DataValidateException("此单已抛转至财务不允许撤销！");
        }

        // Documents whose manage number starts with the AQ type name can be reverted only
        // asynchronously. The same holds below for AH-prefixed numbers of companies in the jewelry
        // customer list.
        if (!isAsync && !Utils.isEmpty(cdsTranH.getString("ManageNo_"))
                && (cdsTranH.getString("ManageNo_").startsWith(TBType.AQ.name()))) {
            throw new DataValidateException("此单据为云仓入库单自动生成，不允许手动撤销！");
        }
        if (!Utils.isEmpty(cdsTranH.getString("ManageNo_"))
                && CustomerList.CustomerGZJewelryList().contains(getCorpNo())
                && (cdsTranH.getString("ManageNo_").startsWith(TBType.AH.name())) && !isAsync) {
            throw new DataValidateException("此单是由其它公司别调拨单调拨生成，不允许撤销！");
        }

        // Rejects the revert when the business period of the document's month (yyyyMM of TBDate_)
        // is closed.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        Optional<SearchU8Impl> u8 =
                PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("otherin"));
        }
        String whCode = cdsTranH.getString("WHCode_");
        // Tells whether the header warehouse is a cloud warehouse. That decides both whether an
        // interactive revert is allowed and whether stock is queued or posted directly.
        boolean isCsmCWCode = ObvoroCommon.checkCwCodeRepair(this, whCode);

        //检查单据是否异动
        if (isCsmCWCode && !isAsync) {
            throw new DataValidateException(
                    String.format("此单据 %s 为云仓单据抛转，不允许手动撤销!", tbNo));
        }

        // The status checks come after the checks above, so a draft or voided document may first
        // fail one of those.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));
        }
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When workflow is enabled for this document type, the workflow record is updated before
        // the stock reversal.
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, cdsTranH.getString("TBNo_"));
        }
        // 设定撤销的状态
        UpdateManager um = new UpdateManager(this);
        // Postings are booked into the month of the document date, both into stock totals and into
        // stock details, with the warehouse access check per company configuration.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();

        // 启用批号单独操作
        LotNo_AO lotAO = Application.getBean(this, LotNo_AO.class);
        // 根据单身数据撤销单据
        cdsTranB.first();
        // Each line loses its Final_ mark before its lot and stock effects are reversed.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            if (lotAO.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                // For one specific company, lot numbers come from the box rows, and each box's lot
                // is reversed with its own quantity. A lot-managed line without boxes aborts the
                // revert. Other companies use the document number itself as the single lot number
                // of the line.
                if ("224023".equals(getCorpNo())) {
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                    SqlWhere tmpWhere = cdsTmp.addWhere();
                    tmpWhere.eq("CorpNo_", getCorpNo());
                    tmpWhere.eq("TBNo_", tbNo);
                    tmpWhere.eq("PartCode_", cdsTranB.getString("PartCode_"));
                    tmpWhere.build();
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataValidateException(
                                String.format("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！",
                                        cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    while (cdsTmp.fetch()) {
                        // 1、状态=-1 2、数量=负数
                        lotAO.updateNum_Status(tbNo, cdsTmp.getString("LotNo_"),
                                cdsTranB.getString("PartCode_"), cdsTmp.getDouble("Num_"), -1);
                    }
                } else {
                    // 1、状态=-1 2、数量=负数
                    lotAO.updateNum_Status(tbNo, tbNo, cdsTranB.getString("PartCode_"),
                            cdsTranB.getDouble("Num_"), -1);
                }
            }
            // 设定需要更新的库存
            double num; // 入库数 <=> 出库数
            double oriUP;
            // Reversal books the negated quantity as inbound. For example, Num_ 30 at OriUP_ 2.5
            // posts stock -30, InNum -30 and InAmount -75.
            num = -cdsTranB.getDouble("Num_");
            oriUP = cdsTranB.getDouble("OriUP_");
            // Cloud-warehouse documents processed asynchronously skip direct posting here; their
            // body is queued as a whole after the loop.
            if (isCsmCWCode && isAsync) { // Async = true 说明是生效时候传入，那么加入队列生效后更新
                continue;
            }
            //提交stocktotal数据
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            stockData.setInNum(num).setInAmount(num * oriUP);
            // 提交StockNumLog数据
            stockLog.append(this, cdsTranH.getString("TBNo_"),
                    cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
        }
        // 更新进销存数据
        if (isCsmCWCode && isAsync) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AO);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
            QueueUpdatePartStock queue = Application.getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        } else {
            um.execute();
        }

        // 修改单头
        cdsTranH.edit();
        // The header goes back to draft and loses its final mark only after the stock side
        // succeeded or was queued.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 同步数据至ERP
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAO", dsErp);

        // 历史单据处理，异步回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("其它入库单跨月撤销库存回算" + tbNo);
            // 加入到队列中当成异步服务来执行
            svr.exec();
        }
        String tempStr;
        tempStr = String.format("%s 撤消了已生效的其它入库单 %s",
                getSession().getUserName(), tbNo);
        // Records who reverted which document in the history log.
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 其他入库单状态更新为生效
     * @throws DataException
     */
    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB,
                                  String tbNo) throws ServiceException, DataException {
        // AllowEof is false here, so a missing header throws TBNoNotFindException before any
        // check.
        openTranDetail(cdsTranH, cdsTranB, tbNo, false);
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(this, tb);
            // The workflow implementation is looked up by the class name configured for this
            // document type.
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            if (!obj.check(cdsTranH.current())) {
                // 修改单头
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2); // 暂存,等流程结束后再生效
                cdsTranH.setValue("UpdateUser_", getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        // 检查客户别查看确认权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ao");
        DataValidateException.stopRun("您没有其他入库单确认权限，不允许确认！",
                !ps.isFinish() && !isAsync);
        // Compares month starts, so any day of the current month passes, while a document dated in
        // any later month is rejected.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof()
                .after(new Datetime().toMonthBof())) {
            throw new DataValidateException("不可以生效大于当前月份的单据");
        }

        // 入库类别不允许为空
        if ("224023".equals(getCorpNo())) {
            if (Utils.isEmpty(cdsTranH.getString("RDCode_")) && !isAsync) {
                throw new DataValidateException("入库类别不允许为空！");
            }
        }
        TWHControl whs = TWHControl.getWHControl(this); // 获取单据仓别版本
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查单据是否异动
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException("不可以重复确认单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }

        String whCode = cdsTranH.getString("WHCode_");
        // 判断是不是云仓单据
        boolean isCsmCWCode = ObvoroCommon.checkCwCodeRepair(this, whCode);
        // Cloud-warehouse documents can be confirmed only through the asynchronous path.
        if (!isAsync && isCsmCWCode) {
            throw new DataValidateException(String.format(
                    "您不能直接对云仓进行其他入库操作，如需出库请联系云仓【%s】的管理员进行操作！", whCode));
        }
        // 异动原因必填校验
        if ("131001".equals(getCorpNo())) {
            String remark = cdsTranH.getString("Remark_");
            if (Utils.isEmpty(remark)) {
                throw new DataValidateException("异动原因为空，生效失败！");
            }
        }
        // 分箱数据和入库数据校验
        if ("224023".equals(getCorpNo())) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
            SqlWhere dsWhere = ds.addWhere();
            dsWhere.eq("CorpNo_", getCorpNo());
            dsWhere.eq("TBNo_", tbNo);
            dsWhere.build();
            ds.add("group by PartCode_");
            ds.open();
            while (cdsTranB.fetch()) {
                if ((ds.locate("PartCode_", cdsTranB.getString("PartCode_")))) {
                    if (cdsTranB.getDouble("Num_") != ds.getDouble("Num_")) {
                        throw new DataValidateException(String.format("料号：%s的分箱数据合计和单身数据合计不一致",
                                cdsTranB.getString("PartCode_")));
                    }
                }
            }
        }
        cdsTranH.edit();
        // The date is moved to today before setBookMonth reads it below, so with this option the
        // stock is booked into the current month.
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        // 未启用仓别管理时，单头仓别设为默认值
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", "仓库");
        }
        cdsTranH.post();
        // whCode was read before the header override above, so this tests the stored header
        // warehouse.
        if ("".equals(whCode)) {
            throw new DataValidateException("仓别不允许为空");
        }

        if (cdsTranB.eof()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }
        //累加单身金额
        double fOriAmount = 0;
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();

        // 启用批号单独操作
        LotNo_AO lotAO = Application.getBean(this, LotNo_AO.class);
        // 根据单身数据生效单据
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit(); // 更新实体
            // Under no or header-level warehouse control every line takes the header warehouse.
            // Under line-level control a line with an empty warehouse aborts the confirm.
            switch (whs) {
                case whcNone:
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode); // 单身仓别取单头仓别
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_"))) {
                        throw new DataValidateException("仓别不允许为空");
                    }
                    break;
                default:
                    break;
            }
            cdsTranB.setValue("Final_", true);
            // The line amount is always recomputed from price and quantity at confirm time. For
            // example, OriUP_ 2.5 × Num_ 40 = 100, which replaces any amount typed earlier.
            cdsTranB.setValue("OriAmount_",
                    (cdsTranB.getDouble("OriUP_")) * cdsTranB.getDouble("Num_"));
            cdsTranB.post();
            // 如果是单身仓别管理，则检进行仓别判断
            if (!isAsync) {
                CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"),
                        TBType.AO.name());
            }
            // 批号处理
            double num = cdsTranB.getDouble("Num_");
            if (lotAO.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                if ("224023".equals(getCorpNo())) {
                    MysqlQuery cdsTmp = new MysqlQuery(this);
                    cdsTmp.add("select LotNo_,Num_ from %s", "t_proday_detail");
                    SqlWhere tmpWhere = cdsTmp.addWhere();
                    tmpWhere.eq("CorpNo_", getCorpNo());
                    tmpWhere.eq("TBNo_", tbNo);
                    tmpWhere.eq("PartCode_", cdsTranB.getString("PartCode_"));
                    tmpWhere.build();
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataValidateException(
                                String.format("商品 %s,%s 启用批号管理，批号不允许为空，请先维护分箱数据，生成批号！",
                                        cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    // With box rows, each box's lot is saved with its own quantity and the line
                    // warehouse. A lot-managed line without boxes aborts the confirm above.
                    while (cdsTmp.fetch()) {
                        lotAO.save(tbNo, cdsTmp.getString("LotNo_"),
                                cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"), // 品编
                                cdsTmp.getDouble("Num_"), // 数量
                                cdsTranB.getString("CWCode_"), // 仓别
                                ""); // 通关
                    }
                } else {
                    // Without box rows, the document number serves as the lot number and carries
                    // the full line quantity.
                    lotAO.save(tbNo, tbNo, cdsTranH.getFastDate("TBDate_"),
                            cdsTranB.getString("PartCode_"), // 品编
                            num, // 数量
                            cdsTranB.getString("CWCode_"), // 仓别
                            ""); // 通关
                }
            }

            // 累加单身金额
            fOriAmount = fOriAmount + cdsTranB.getDouble("OriAmount_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            // 云仓异步生效时不直接更新进销存
            if (!isCsmCWCode || !isAsync) {
                //用于提交数据到stocktotal
                StockData stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setInNum(num).setInAmount((num * oriUP) * 1.0);
                //提交StockNumLog数据
                stockLog.append(this, cdsTranH.getString("TBNo_"),
                        cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"),
                        cdsTranB.getString("CWCode_"), num, 1);
            }
            EntityOne<PartinfoEntity> partInfo =
                    EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_"));
            // 根据单据上仓别修改料件档中仓别
            String defalutCW = cdsTranB.getString("DefaultCW_");
            // The part's default warehouse is overwritten only when the part exists, the line
            // carries a non-empty DefaultCW_ that differs from the stored one, and the
            // EnableUpdateCWByBill option is on.
            if (partInfo.isPresent() && cdsTranB.current().hasValue("DefaultCW_") && !defalutCW.equals(partInfo.get().getDefaultCW_())) 
            	if(EnableUpdateCWByBill.isOn(this)) partInfo.update(item -> item.setDefaultCW_(defalutCW));
        }

        // 更新进销存数据
        if (isCsmCWCode && isAsync) {
            // 加入队列更新进销存数据
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            // Same queue payload as in a revert, but with the Finish consumer type so that the
            // consumer books the stock in.
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.AO);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            QueueUpdatePartStock queue = Application.getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        } else {
            um.execute();
        }

        // 修改单头
        cdsTranH.edit();
        // The header total is the sum of the recomputed line amounts. Status 1 together with
        // Final_ true is what the other methods test to block edits and repeated confirms.
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true); // Final_ = true 表示该单已生效
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 同步数据至ERP
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAO", dsErp);

        // 历史单据处理，异步回算库存
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("其它入库单跨月生效库存回算" + tbNo);
            // 加入到队列中当成异步服务来执行
            svr.exec();
        }
        String tempStr;
        tempStr = String.format("%s 确认了草稿状态的其它入库单 %s",
                getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Voids a draft document. The recycle permission is checked for interactive calls; an already
     * voided or effective document is refused. The header is then set to -1 and every lot record
     * of the document is deleted. No stock is touched, because only non-final documents reach that
     * point.
     */
    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        //检查客户别查看作废权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ao");
        DataValidateException.stopRun("您没有其他入库单作废权限，不允许作废！",
                !ps.isRecycle() && !isAsync);

        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }

        // An effective document must first be reverted through updateStatus0 before it can be
        // voided.
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        // 修改单头
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 启用批号单独操作
        LotNo_AO lotAO = Application.getBean(this, LotNo_AO.class);
        lotAO.delete(this, tbNo);
        String tempStr;
        tempStr = String.format("%s 作废了草稿状态的其它入库单 %s",
                getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Opens the header and body of one document into the two queries supplied by update_status, so
     * that the caller can still read them after the status helper returns. With AllowEof false a
     * missing header throws; with true the body is still opened and the caller's own checks
     * decide.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo,
                                boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.add("select * From %s", "TranC2H");
        SqlWhere hWhere = cdsTranH.addWhere();
        hWhere.eq("CorpNo_", getCorpNo());
        hWhere.eq("TBNo_", tbNo);
        hWhere.build();
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        cdsTranB.add("select * From %s", "TranC2B");
        SqlWhere bWhere = cdsTranB.addWhere();
        bWhere.eq("CorpNo_", getCorpNo());
        bWhere.eq("TBNo_", tbNo);
        bWhere.build();
        cdsTranB.open();
    }

    // 取得打印报表数据
    public DataSet getReportData(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("其他出库单号不允许为空！", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        DataSet dataOut = dataOut();
        DataRow head = dataOut.head();
        MysqlQuery query = new MysqlQuery(handle);
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.eq("h.TBNo_", tbNo);
        query.add(
                "select h.TBNo_,h.TBDate_,h.DeptCode_,h.ManageNo_,h.WHCode_,h.Remark_,h.UpdateUser_,h.AppUser_,");
        query.add(
                "b.It_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.CurStock_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_,b.PartCode_");
        query.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_ = b.TBNo_",
                "TranC2H", "TranC2B");
        where.build();
        SqlQuery open = query.open();
        // A missing document, or one without body lines, yields no joined row and stops here.
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), open.eof());
        head.copyValues(open.current(),
                new String[]{"TBNo_", "TBDate_", "DeptCode_", "ManageNo_", "WHCode_", "Remark_",
                        "UpdateUser_", "AppUser_"});
        BatchCache<PartinfoEntity> partBatch =
                EntityQuery.findBatch(handle, PartinfoEntity.class);
        // Rewinds after the head copy read the first row, so the loop starts with the first line.
        open.first();
        while (open.fetch()) {
            dataOut.append();
            dataOut.setValue("It_", open.getValue("It_"));
            dataOut.setValue("Desc_", open.getValue("Desc_"));
            dataOut.setValue("Spec_", open.getValue("Spec_"));
            dataOut.setValue("Unit_", open.getValue("Unit_"));
            dataOut.setValue("CWCode_", open.getValue("CWCode_"));
            dataOut.setValue("CurStock_", open.getValue("CurStock_"));
            dataOut.setValue("Num_", open.getValue("Num_"));
            dataOut.setValue("OriUP_", open.getValue("OriUP_"));
            dataOut.setValue("OriAmount_", open.getValue("OriAmount_"));
            dataOut.setValue("Remark_", open.getValue("Remark_"));
            // DefaultCW_ is set only when the part is found in the batch cache; otherwise the
            // field stays unset for that line.
            partBatch.get(open.getString("PartCode_"))
                    .ifPresent(item -> dataOut.setValue("DefaultCW_", item.getDefaultCW_()));
            dataOut.post();
        }
        // 获取department
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, head.getString("DeptCode_"));
        head.setValue("DeptName_", deptName);
        //公司信息
        ReportOptions app = new ReportOptions(this);
        head.setValue("CorpName_", app.getCorpName());
        String updateUser = head.getString("UpdateUser_");
        head.setValue("UpdateName_", UserList.getName(updateUser));
        String appUser = head.getString("AppUser_");
        head.setValue("AppName_", UserList.getName(appUser));
        return dataOut.setState(1);
    }

    // 业务中心列表导出excel
    public DataSet exportList(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"),
                    headIn.getFastDate("TBDate_To"));
        }
        f.byField("h.TB_", TBType.AO.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }
        if (headIn.hasValue("Status_")) {
            // Same status rule as in search: -1 to 2 match exactly, while -2 or lower lists every
            // non-voided document.
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("h.Status_>-1");
            }
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.Remark_", "h.ManageNo_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }
        //设置导表行数
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        f.add("select h.*,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.CurStock_,b.It_ from %s h",
                "TranC2H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        // The rows are enriched in place, and the query's own DataSet is returned marked ok.
        MysqlQuery dataOut = f.dataSet();

        // 获取department
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (dataOut.fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_,
                    dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }

        return dataOut.setOk();
    }
}
