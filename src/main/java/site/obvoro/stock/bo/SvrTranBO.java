/*
 * Services for BO-type stock-out documents, stored as one head row in TranC2H and body rows in
 * TranC2B that share CorpNo_ and TBNo_. append inserts a draft head, modify rewrites head and body
 * in one transaction, and update_status moves a document to draft (0), confirmed (1) or voided
 * (-1), with 2 marking a document held by a workflow. Confirming books outgoing stock, allocates
 * lot numbers and uploads to ERP, and cancelling reverses the stock and lot steps. search,
 * download, getReportData and exportList read documents back and add department, user and other
 * display names.
 */
package site.obvoro.stock.bo;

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

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
import site.obvoro.common.finance.accounting.entity.AccountingItemEntity;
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
import site.obvoro.stock.lotNo.LotNo_BO;
import site.obvoro.stock.lotNo.SvrLotNo;

/**
 * The prototype scope makes Spring create a new instance for each lookup, so the dataIn and
 * dataOut that every method reads belong to one call.
 */
@Description("其他出库单")
@Component
@Scope("prototype")
@LastModified(main = "王伟", name = "王伟", date = "2024-04-24")
public class SvrTranBO extends CustomService {
    /**
     * Lists the BO heads of the current corp, narrowed by whichever optional head fields are
     * present. It then names each row's department and, for rows awaiting workflow approval,
     * attaches the audit trail.
     */
    public boolean search() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // TBDate_From alone switches the date range on; TBDate_To is read alongside it.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        f.byField("TB_", TBType.BO.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        }

        if (headIn.hasValue("Status_")) {
            // Status_ 0 gives drafts only and -1 gives voided documents only, while -2 or lower
            // selects any status above -1 through the Status_>-1 parameter.
            if (headIn.getInt("Status_") > -2) {
                f.byField("Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("Status_>-1");
            }
        }

        if (headIn.hasValue("SearchText_")) {
            // The search text is matched through byLink against both the remark and the ManageNo_
            // field.
            f.byLink(new String[]{"Remark_", "ManageNo_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select * from %s", new Object[]{"TranC2H"});
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        // Rows are appended to dataOut first, so the loop below writes DeptName_ and CheckRecord
        // into the output rows themselves.
        this.dataOut().appendDataSet(f.dataSet());
        // One batch cache serves the department lookup for all rows, and getOrDefault supplies the
        // fallback when a code has no department.
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);

        while (this.dataOut().fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, this.dataOut().getString("DeptCode_"));
            this.dataOut().setValue("DeptName_", deptName);
            // Status 2 is the value updateStatus1 writes when a workflow check does not pass, so
            // only those rows fetch the audit record. Its <br> breaks become &nbsp; so the record
            // shows in one cell.
            if (this.dataOut().getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this, DataRow.of(new Object[]{"TBNo_", this.dataOut().getString("TBNo_"), "data", ""})).getHeadOutElseThrow().getString("result");
                this.dataOut().setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }

        return true;
    }

    /**
     * Creates an empty draft head under a newly built document number and returns the inserted row
     * in the output head.
     */
    public boolean append() throws WorkingException {
        DataRow headIn = this.dataIn().head();
        String tbNo;
        String corpCode = ObvoroCommon.getBelongCorpCode(this);
        // An empty belonging corp code uses the plain numbering. Otherwise the number is built for
        // that corp, and the same code is stored as CostCorpNo_ below.
        if ("".equals(corpCode)) {
            tbNo = BuildTBNo.CreateOfTB(this, TBType.BO);
        } else {
            tbNo = BuildTBNo.CreateOfTB(this, TBType.BO, corpCode);
        }

        // isPresentThrow stops the call if a head with the new number already exists, so
        // orElseInsert below only runs for a free number.
        EntityOne<Tranc2hEntity> ocH = EntityOne.open(this, Tranc2hEntity.class, new String[]{tbNo}).isPresentThrow(() -> {
            return new WorkingException("单号已存在！");
        });
        ocH.orElseInsert((item) -> {
            item.setID_(Utils.newGuid());
            item.setCorpNo_(this.getCorpNo());
            item.setTB_(TBType.BO.name());
            item.setTBDate_(new FastDate());
            // exists rather than hasValue is tested here, so a WHCode_ key sent with an empty
            // value is stored as empty instead of falling back to the corp's default warehouse.
            item.setWHCode_(headIn.exists("WHCode_") ? headIn.getString("WHCode_") : DefaultCWCode.getString(this));
            item.setManageNo_(headIn.hasValue("ManageNo_") ? headIn.getString("ManageNo_") : "");
            item.setRemark_(headIn.hasValue("Remark_") ? headIn.getString("Remark_") : "");
            item.setTBNo_(tbNo);
            item.setCurrency_("CNY");
            item.setDeptCode_(headIn.getString("DeptCode_"));
            // The mere presence of a value in isSync selects the first Type_ value, and every
            // other call gets the second.
            item.setType_(headIn.hasValue("isSync") ? Tranc2hEntity.TypeEnum.云仓管理盘点 : Tranc2hEntity.TypeEnum.停线手动盘点);
            // A new head starts as an unconfirmed draft with zero totals, rate 1.0, CNY currency
            // and today's date. The creating user is both updater and applicant.
            item.setStatus_(0);
            item.setExRate_(1.0);
            item.setFinal_(false);
            item.setPayType_(1);
            item.setTax_(0.0);
            item.setTOriAmount_(0.0);
            item.setUpdateUser_(this.getUserCode());
            item.setUpdateDate_(new Datetime());
            item.setAppUser_(this.getUserCode());
            item.setAppDate_(new Datetime());
            item.setCostCorpNo_(corpCode);
            item.setToCost_(false);
        });
        // The output head carries every field of the inserted row, including the new TBNo_ that
        // later modify and update_status calls need.
        this.dataOut().head().copyValues(ocH.current());
        return true;
    }

    /**
     * Loads one document for editing: the head with looked-up names for department, RD code,
     * accounting item and both users, followed by its body rows in It_ order.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty TBNo_ stops the call with a validation error, and so does a number with no head
        // in the current corp.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", new Object[]{"TranC2H"});
        SqlWhere whereH = dsH.addWhere();
        whereH.eq("CorpNo_", this.getCorpNo());
        whereH.eq("TBNo_", tbNo);
        whereH.build();
        dsH.open();
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());
        this.dataOut().head().copyValues(dsH.current());
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Three batch caches resolve the department, RDCode_ and ItemCode_ names. Each falls back
        // through getOrDefault when the code is unknown or empty.
        BatchCache<ReceiveDispatchEntity> RDBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
        BatchCache<AccountingItemEntity> ItemBatch = EntityQuery.findBatch(this, AccountingItemEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, dsH.getString("DeptCode_"));
        this.dataOut().head().setValue("DeptName_", deptName);
        String RDName = RDBatch.getOrDefault(ReceiveDispatchEntity::getName_, dsH.getString("RDCode_"));
        this.dataOut().head().setValue("RDName_", RDName);
        String itemName = ItemBatch.getOrDefault(AccountingItemEntity::getName_, dsH.getString("ItemCode_"));
        this.dataOut().head().setValue("ItemName_", itemName);
        String updateUser = dsH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName_", UserList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppName_", UserList.getName(appUser));
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s b", new Object[]{"TranC2B"});
        SqlWhere whereB = dsB.addWhere();
        whereB.eq("CorpNo_", this.getCorpNo());
        whereB.eq("TBNo_", tbNo);
        whereB.build();
        dsB.add("order by TBNo_,It_");
        dsB.open();

        // Each body row gets an id made from its record number followed by an underscore,
        // independent of its It_ value.
        while (dsB.fetch()) {
            dsB.setValue("id", dsB.recNo() + "_");
        }

        this.dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * Saves the client's edited head and full body list inside one transaction. It deletes body
     * lines that were not sent, updates or appends the rest, and totals their amounts into the
     * head.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // Final_ is checked on the incoming head, and the stored Status_ is checked after
            // loading, so both a client-side final flag and a stored confirmed record are refused.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException("调用错误，不能保存已生效的数据！");
            }

            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new DataValidateException("单据编号不允许为空！");
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            cdsTranH.add("select * from %s", new Object[]{"TranC2H"});
            SqlWhere whereH = cdsTranH.addWhere();
            whereH.eq("CorpNo_", this.getCorpNo());
            whereH.eq("TBNo_", tbNo);
            whereH.build();
            cdsTranH.open();
            if (cdsTranH.eof()) {
                throw new TBNoNotFindException(tbNo);
            }

            if (cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException("已确认的单据不可以进行修改保存！");
            }

            String manageNo = cdsTranH.getString("ManageNo_");
            // for corp 240084, documents generated from BC orders are priced at the part's purchase price
            boolean isTCBC = "240084".equals(this.getCorpNo()) && manageNo.startsWith(TBType.BC.name());
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", new Object[]{"TranC2B"});
            SqlWhere whereB = cdsTranB.addWhere();
            whereB.eq("CorpNo_", this.getCorpNo());
            whereB.eq("TBNo_", tbNo);
            whereB.build();
            cdsTranB.open();
            // The head warehouse is required in every warehouse-control mode, because head and
            // none modes copy it into every body row below.
            String whCode = headIn.getString("WHCode_");
            if (Utils.isEmpty(whCode)) {
                throw new DataValidateException("仓别不允许为空！");
            }

            cdsTranH.edit();
            // Only head fields present in the input overwrite stored values. Remark_ is always
            // written, so a missing remark clears it.
            if (headIn.hasValue("TBDate_")) {
                cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            }

            if (headIn.hasValue("DeptCode_")) {
                cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            }

            if (headIn.hasValue("ManageNo_")) {
                cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            }

            if (headIn.hasValue("RDCode_")) {
                cdsTranH.setValue("RDCode_", headIn.getString("RDCode_"));
            }

            if (headIn.hasValue("ItemCode_")) {
                cdsTranH.setValue("ItemCode_", headIn.getString("ItemCode_"));
            }

            TWHControl whs = TWHControl.getWHControl(this);
            cdsTranH.setValue("WHCode_", whCode);
            // With warehouse control off, the head warehouse is replaced by a fixed code, but the
            // body rows below still receive the submitted whCode.
            if (whs == TWHControl.whcNone) {
                cdsTranH.setValue("WHCode_", "仓库");
            }

            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            cdsTranB.first();

            // remove body lines that are no longer submitted
            while (!cdsTranB.eof()) {
                // A stored line survives only if its It_ appears in some input row; every other
                // stored line is deleted.
                if (this.dataIn().locate("It_", new Object[]{cdsTranB.getInt("It_")})) {
                    cdsTranB.next();
                } else {
                    cdsTranB.delete();
                }
            }

            // The cap counts the submitted rows: 500 lines pass, and 501 stop the save before any
            // line is updated or appended.
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", this.dataIn().size() > 500);
            double totalAmount = 0.0D;
            this.dataIn().first();

            while (this.dataIn().fetch()) {
                int it = this.dataIn().getInt("It_");
                // Existing lines are edited in place. A new line gets the submitted It_, a fresh
                // UpdateKey_, the part code, and the descriptive and cost fields copied from the
                // input; this method does not rewrite those fields on existing lines.
                if (cdsTranB.locate("It_", new Object[]{it})) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("It_", it);
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                    cdsTranB.setValue("PartCode_", this.dataIn().getString("PartCode_"));
                    cdsTranB.copyRecord(this.dataIn().current(), new String[]{"Desc_", "Spec_", "Unit_", "SpareNum_", "CostUP_", "Final_"});
                }

                // The previous warehouse is kept so a change made by the mode switch below can be
                // detected.
                String tmp = cdsTranB.getString("CWCode_");
                // Head and none modes force every line to the head warehouse. Body mode requires
                // each submitted line to name its own warehouse and throws on a blank or
                // whitespace-only code.
                switch (whs) {
                    case whcNone:
                    case whcHead:
                        cdsTranB.setValue("CWCode_", whCode);
                        break;
                    case whcBody:
                        if (Utils.isEmpty(Utils.trim(this.dataIn().getString("CWCode_")))) {
                            throw new DataValidateException("单身仓别不允许为空");
                        }

                        cdsTranB.setValue("CWCode_", this.dataIn().getString("CWCode_"));
                        break;
                    default:
                        break;
                }

                // refresh the current stock when the warehouse changed
                if (!tmp.equals(cdsTranB.getString("CWCode_"))) {
                    String partCode = this.dataIn().getString("PartCode_");
                    double stockNum = 0.0D;
                    // With warehouse management on, the stock is the part's quantity in that
                    // line's warehouse; otherwise it is the corp-wide total for the part.
                    if (EnableWHManage.isOn(this)) {
                        stockNum = GetStockDetail.getStockNum(this, partCode, cdsTranB.getString("CWCode_"));
                    } else {
                        stockNum = GetStockTotal.getStockNum(this, this.getCorpNo(), partCode);
                    }

                    cdsTranB.setValue("CurStock_", stockNum);
                }

                // A CurStock_ sent by the client wins over the looked-up figure, because it is
                // applied after the refresh.
                if (!Utils.isEmpty(this.dataIn().getString("CurStock_"))) {
                    cdsTranB.setValue("CurStock_", this.dataIn().getDouble("CurStock_"));
                }

                if (this.dataIn().current().hasValue("LotNo_")) {
                    cdsTranB.setValue("LotNo_", this.dataIn().getString("LotNo_"));
                }

                cdsTranB.setValue("Num_", this.dataIn().getDouble("Num_"));
                // For the priced case, a part with InUP_ 2.5 and Num_ 4 stores OriUP_ 2.5 and
                // OriAmount_ 10. In every other case price and amount are stored as submitted and
                // are not cross-checked.
                if (isTCBC) {
                    double inUP = EntityOne.open(this, PartinfoEntity.class, new String[]{cdsTranB.getString("PartCode_")}).get().getInUP_();
                    cdsTranB.setValue("OriUP_", inUP);
                    cdsTranB.setValue("OriAmount_", inUP * this.dataIn().getDouble("Num_"));
                } else {
                    cdsTranB.setValue("OriUP_", this.dataIn().getDouble("OriUP_"));
                    cdsTranB.setValue("OriAmount_", this.dataIn().getDouble("OriAmount_"));
                }

                cdsTranB.setValue("Remark_", this.dataIn().getString("Remark_"));
                if (!Utils.isEmpty(this.dataIn().getString("OrdNo_"))) {
                    cdsTranB.setValue("OrdNo_", this.dataIn().getString("OrdNo_"));
                }

                cdsTranB.post();
                // The running total adds each posted line's OriAmount_, so lines with 3 and 7 give
                // a head TOriAmount_ of 10.
                totalAmount += cdsTranB.getDouble("OriAmount_");
            }

            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", totalAmount);
            cdsTranH.post();
            // Renumbering happens after all lines are posted, so the output body shows the
            // renumbered It_ values rather than the submitted ones.
            this.setBodyReindex(cdsTranB);
            this.dataOut().head().copyValues(cdsTranH.current());
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    // renumbers the body lines; corp 224023 also keeps its inspection rows in step
    private void setBodyReindex(MysqlQuery cdsTranB) {
        MysqlQuery inspection = null;
        // Inspection rows are touched only for corp 224023, and only when the head lists removed
        // line numbers in deleteIts. Otherwise inspection stays null and the loop below renumbers
        // the body alone.
        if (this.dataIn().head().hasValue("deleteIts") && "224023".equals(this.getCorpNo())) {
            inspection = new MysqlQuery(this);
            inspection.add("select * from %s", new Object[]{"inspection"});
            SqlWhere where = inspection.addWhere();
            where.eq("CorpNo_", this.getCorpNo());
            where.eq("TBNo_", this.dataIn().head().getString("TBNo_"));
            where.build();
            inspection.open();
            if (!inspection.eof()) {
                // deleteIts is a comma-separated list such as 2,5. Each listed It_ that has an
                // inspection row loses that row.
                String[] its = this.dataIn().head().getString("deleteIts").split(",");
                for (String it : its) {
                    if (inspection.locate("It_", new Object[]{it})) {
                        inspection.delete();
                    }
                }
            }
        }

        cdsTranB.first();

        while (cdsTranB.fetch()) {
            if ("224023".equals(this.getCorpNo()) && inspection != null && inspection.locate("It_", new Object[]{cdsTranB.getString("It_")})) {
                inspection.edit();
                inspection.setValue("It_", cdsTranB.recNo());
                inspection.post();
            }

            cdsTranB.edit();
            cdsTranB.setValue("It_", cdsTranB.recNo());
            cdsTranB.post();
        }
    }

    /**
     * Dispatches on the requested Status_: -1 voids, 0 cancels back to draft and 1 confirms, and
     * any other value throws. Each helper returns true or throws, so the commit runs whenever no
     * exception escapes.
     */
    public boolean update_status() throws ServiceException, DataException {
        DataRow headIn = this.dataIn().head();
        int status = headIn.getInt("Status_");
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        boolean result;
        try (Transaction tx = new Transaction(this)) {
            switch (status) {
                case -1:
                    result = this.updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    result = this.updateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    result = this.updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            if (result) {
                tx.commit();
            }
        }

        // Accounting is notified only after the commit, only for synchronous calls, and not when
        // confirmation was diverted to a workflow. The date read from cdsTranH is the one the
        // helper left there, which updateStatus1 may have moved to today.
        if (result && !this.dataIn().head().getBoolean("isAsync") && !this.dataOut().head().getBoolean("WorkFlow_")) {
            AcSourceDataEntity.TbStateEnum tse;
            switch(status) {
                case -1:
                    tse = AcSourceDataEntity.TbStateEnum.作废;
                    break;
                case 0:
                    tse = AcSourceDataEntity.TbStateEnum.草稿;
                    break;
                case 1:
                    tse = AcSourceDataEntity.TbStateEnum.生效;
                    break;
                default:
                    throw new DataValidateException("Unexpected value: " + status);
            }

            AcSourceDataEntity.TbStateEnum state = tse;
            // When getBean yields no transfer bean for BO, nothing is queued.
            ITransferAcc bean = ITransferAcc.getBean(new TBType[]{TBType.BO});
            if (bean != null) {
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.BO, state);
            }
        }

        // U9 sync runs for all three statuses, asynchronous calls included, whenever no workflow
        // held the document.
        if (result && !this.dataOut().head().getBoolean("WorkFlow_")) {
            Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, status);
            }

            // Cost prices are queued for recalculation only for cancel and confirm, and only under
            // moving weighted average costing; voiding books no stock.
            if (status == 0 || status == 1) {
                CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    CostPriceData data = new CostPriceData(tbNo, status);
                    QueueCostPrice queue = new QueueCostPrice();
                    queue.appendToLocal(this, data);
                }
            }
        }

        return true;
    }

    /**
     * Resets a document's workflow and puts the head back to draft. It refuses when the head is
     * missing or already confirmed, and the workflow call runs before the head is read.
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        } else {
            WorkflowConfig.updateFlowH_B(this, tbNo);
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", new Object[]{"TranC2H"});
            SqlWhere where = dsH.addWhere();
            where.eq("CorpNo_", this.getCorpNo());
            where.eq("TBNo_", tbNo);
            where.build();
            dsH.open();
            if (dsH.eof()) {
                throw new TBNoNotFindException(tbNo);
            } else if (dsH.getInt("Status_") == 1) {
                throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
            } else {
                dsH.edit();
                dsH.setValue("Status_", 0);
                dsH.setValue("UpdateUser_", this.getUserCode());
                dsH.setValue("UpdateDate_", new Datetime());
                dsH.post();
                return true;
            }
        }
    }

    /**
     * Cancels a confirmed document. After the permission, accounting, origin, period and workflow
     * checks, it reverses the stock books, lot usage and final flags that updateStatus1 set.
     */
    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "stock.tran.bo");
        // Asynchronous calls skip this permission check and also the origin checks below that test
        // isAsync.
        DataValidateException.stopRun("您没有其他出库单撤销权限，不允许撤销！", !ps.isCancel() && !isAsync);
        ITransferAcc accBean = ITransferAcc.getBean(new TBType[]{TBType.BO});
        // A document already transferred to accounting can't be cancelled, whatever the caller.
        if (accBean != null && accBean.isToAcc(this, tbNo)) {
            throw new DataValidateException("此单已抛转至财务不允许撤销！");
        } else {
            // A document whose ManageNo_ begins with the BQ type can only be cancelled by an
            // asynchronous call. So can a BC-origin document of a corp in CustomerGZJewelryList.
            if (!isAsync && !Utils.isEmpty(cdsTranH.getString("ManageNo_")) && cdsTranH.getString("ManageNo_").startsWith(TBType.BQ.name())) {
                throw new DataValidateException("此单据为云仓出库单自动生成，不允许手动撤销！");
            } else if (!Utils.isEmpty(cdsTranH.getString("ManageNo_")) && CustomerList.CustomerGZJewelryList().contains(this.getCorpNo()) && cdsTranH.getString("ManageNo_").startsWith(TBType.BC.name()) && !isAsync) {
                throw new DataValidateException("此单是由其它公司别销售单出库生成，不允许撤销！");
            } else {
                // The document month, formatted as yyyyMM, must not be closed for business.
                TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
                Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
                if (u8.isPresent()) {
                    u8.get().isSyncToU8(this, tbNo, List.of("otherout"));
                }

                TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
                // When workflow is enabled for the document type, its flow status is reset before
                // the stock is reversed.
                boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of(new Object[]{"tb", tb.name()})).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
                if (workFlowEnabled) {
                    WorkflowConfig.updateFlowStatus(this, cdsTranH.getString("TBNo_"));
                }

                String whCode = cdsTranH.getString("WHCode_");
                boolean isCsmCWCode = ObvoroCommon.checkCwCodeRepair(this, whCode);
                // A cloud warehouse document can only be cancelled asynchronously, so from here on
                // a cloud warehouse always means an asynchronous call.
                if (isCsmCWCode && !isAsync) {
                    throw new DataValidateException(String.format("此单据 %s 为云仓单据抛转，不允许手动撤销!", tbNo));
                } else if (cdsTranH.getInt("Status_") == 0) {
                    throw new DataValidateException("不可以重复撤消单据！");
                } else if (cdsTranH.getInt("Status_") == -1) {
                    throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
                } else {
                    UpdateManager um = new UpdateManager(this);
                    // Books are posted in the month of the document date, to the stock totals and
                    // to the per-warehouse detail, with warehouse access checks as configured.
                    um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
                    um.addBook(new StockTotalBook());
                    um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
                    LotNo_BO bean = Application.getBean(this, LotNo_BO.class);
                    Set<String> items = new HashSet<>();
                    StockNumLogAppend stockLog = new StockNumLogAppend();
                    cdsTranB.first();

                    StockData stockData;
                    while(cdsTranB.fetch()) {
                        cdsTranB.edit();
                        cdsTranB.setValue("Final_", false);
                        cdsTranB.post();
                        if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                            items.add(cdsTranB.getString("PartCode_"));
                        }

                        double num = cdsTranB.getDouble("Num_");
                        double oriUP = cdsTranB.getDouble("OriUP_");
                        // cloud warehouse stock is restored by the remote queue instead
                        if (!isCsmCWCode || !isAsync) {
                            // Given the earlier checks, this branch runs for every non-cloud
                            // warehouse. Each line reverses its confirmation: Num_ 5 at OriUP_ 2
                            // adds 5 back to stock with out quantity -5 and out amount -10, and
                            // logs +5 with flag 0.
                            stockData = um.add(new StockData());
                            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                            stockData.setPartCode(cdsTranB.getString("PartCode_"));
                            stockData.setCwCode(cdsTranB.getString("CWCode_"));
                            stockData.setStock(num);
                            stockData.setOutNum(num * -1.0).setOutAmount(num * oriUP * -1.0);
                            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
                        }
                    }

                    // Each lot-managed part in the body has its lot usage for this document rolled
                    // back once, however many lines it had.
                    for (String key : items) {
                        bean.updateNum_Status(tbNo, key, -1);
                    }

                    // Cloud warehouse stock is restored by queueing the body, with the document
                    // date in its head, as a Cancel message. Otherwise the collected book changes
                    // are applied now.
                    if (isCsmCWCode && isAsync) {
                        RemoteSyncQueueData data = new RemoteSyncQueueData();
                        DataSet dataIn = (new DataSet()).appendDataSet(cdsTranB);
                        dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
                        data.setSrcTB(TBType.BO);
                        data.setData(dataIn);
                        data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
                        Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
                    } else {
                        um.execute();
                    }

                    cdsTranH.edit();
                    cdsTranH.setValue("Status_", 0);
                    cdsTranH.setValue("Final_", false);
                    cdsTranH.setValue("UpdateUser_", this.getUserCode());
                    cdsTranH.setValue("UpdateDate_", new Datetime());
                    cdsTranH.post();
                    // The head and body, now back in draft, are uploaded through SyncERP under the
                    // TranBO name.
                    SyncERP sync = new SyncERP(this);
                    DataSet dsErp = new DataSet();
                    dsErp.head().copyValues(cdsTranH.current());
                    dsErp.appendDataSet(cdsTranB);
                    sync.upload(this.dataIn(), "TranBO", dsErp);
                    // documents of an earlier month need the stock recalculated
                    if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
                        AsyncService svr = new AsyncService(this);
                        svr.setSign(StockServices.SvrAutoTBCalStock.execute);
                        svr.dataIn().head().setValue("TBNo_", tbNo);
                        svr.setSubject("其它出库单跨月撤销库存回算" + tbNo);
                        svr.exec(new Object[0]);
                    }

                    // A history entry kept at the Year1 level names the user and the document.
                    String tempStr = String.format("%s 撤消了已生效的其它出库单 %s", this.getSession().getUserName(), tbNo);
                    HistoryLevel.Year1.append(this, tempStr);
                    return true;
                }
            }
        }
    }

    /**
     * Confirms a draft. It may hand the document to a workflow; otherwise it validates, posts
     * outgoing stock, allocates lot numbers, recomputes amounts and marks head and body final.
     */
    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        // AllowEof false makes a missing head throw TBNoNotFindException before any check.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, false);
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of(new Object[]{"tb", tb.name()})).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(this, tb);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // A workflow check that does not pass parks the head at Status_ 2 and flags WorkFlow_
            // in the output. It returns before any permission or stock step, and update_status
            // then skips accounting, U9 and cost queuing.
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                this.dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "stock.tran.bo");
        DataValidateException.stopRun("您没有其他出库单确认权限，不允许确认！", !ps.isFinish() && !isAsync);
        // Months are compared by their first day, so any date in the current month or earlier
        // passes, and a date in a later month is refused.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException("不可以生效大于当前月份的单据");
        } else if ("224023".equals(this.getCorpNo()) && Utils.isEmpty(cdsTranH.getString("RDCode_")) && !isAsync) {
            throw new DataValidateException("出库类别不允许为空！");
        } else {
            TWHControl whs = TWHControl.getWHControl(this);
            TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
            if (cdsTranH.getInt("Status_") == 1) {
                throw new DataValidateException("不可以重复确认单据！");
            } else if (cdsTranH.getInt("Status_") == -1) {
                throw new DataValidateException("不可以确认已作废单据！");
            } else {
                String whCode = cdsTranH.getString("WHCode_");
                boolean isCsmCWCode = ObvoroCommon.checkCwCodeRepair(this, whCode);
                // Non-asynchronous callers can't confirm against a cloud warehouse, so the later
                // cloud branches only meet asynchronous calls.
                if (!isAsync && isCsmCWCode) {
                    throw new DataValidateException(String.format("您不能直接对云仓进行其他出库操作，如需出库请联系云仓【%s】的管理员进行操作！", whCode));
                } else {
                    cdsTranH.edit();
                    // Head changes are posted before the empty-warehouse and empty-body checks, so
                    // a failure there throws and leaves update_status's transaction uncommitted.
                    // The effective-date option moves TBDate_ to today before the book month is
                    // taken from it.
                    if (UpdateTBDateToEffectiveDate.isOn(this)) {
                        cdsTranH.setValue("TBDate_", new FastDate());
                    }

                    if (whs.equals(TWHControl.whcNone)) {
                        cdsTranH.setValue("WHCode_", "仓库");
                    }

                    cdsTranH.post();
                    // whCode holds the stored value read before the fixed-code replacement, so an
                    // empty head warehouse is still refused in none mode.
                    if ("".equals(whCode)) {
                        throw new DataValidateException("仓别不允许为空");
                    } else if (cdsTranB.eof()) {
                        throw new DataValidateException("单身记录为空，不允许确认单据！");
                    } else {
                        double fOriAmount = 0.0;
                        UpdateManager um = new UpdateManager(this);
                        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
                        um.addBook(new StockTotalBook());
                        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
                        StockNumLogAppend stockLog = new StockNumLogAppend();
                        LotNo_BO bean = Application.getBean(this, LotNo_BO.class);
                        Map<String, Double> items = new LinkedHashMap<>();
                        cdsTranB.first();

                        while (cdsTranB.fetch()) {
                            cdsTranB.edit();
                            // Head and none modes overwrite each line's warehouse with the stored
                            // head warehouse, not with the fixed code. Body mode only requires
                            // that the line already has one.
                            switch (whs) {
                                case whcNone:
                                case whcHead:
                                    cdsTranB.setValue("CWCode_", whCode);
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
                            // The amount is recomputed from price and quantity, replacing what
                            // modify stored: OriUP_ 3 and Num_ 4 give 12. The head total becomes
                            // the sum of these recomputed values.
                            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
                            cdsTranB.post();
                            if (!isAsync) {
                                // In synchronous confirmations, each line's warehouse is checked
                                // through CsmCommonTools for the BO type.
                                CsmCommonTools.checkCWCodeByTB(this, cdsTranB.getString("CWCode_"), "BO");
                            }

                            fOriAmount += cdsTranB.getDouble("OriAmount_");
                            double num = cdsTranB.getDouble("Num_");
                            double oriUP = cdsTranB.getDouble("OriUP_");
                            // cloud warehouse stock is deducted by the remote queue instead
                            if (!isCsmCWCode || !isAsync) {
                                // Mirrors the cancel step: Num_ 5 at OriUP_ 2 lowers stock by 5,
                                // records out quantity 5 and out amount 10, and logs -5 with flag
                                // 1.
                                StockData stockData = um.add(new StockData());
                                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                                stockData.setStock(num * -1.0);
                                stockData.setOutNum(num).setOutAmount(num * oriUP);
                                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num * -1.0, 1);
                            }

                            // Lot handling applies only to non-cloud warehouses and to parts with
                            // lot management on, and such lines must carry a LotNo_.
                            if (!isCsmCWCode && bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                                String lotNo = cdsTranB.getString("LotNo_");
                                if (Utils.isEmpty(lotNo)) {
                                    throw new DataValidateException(String.format("商品 %s,%s 已启用批号管理，批号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                                }

                                // spread the outgoing quantity over the source documents of the lot
                                DataSet data = SvrLotNo.searchSrcNo(this, cdsTranB.current());
                                double total = cdsTranB.getDouble("Num_");

                                // Sources are consumed in the order searchSrcNo returns them. A
                                // source holding at least the remainder takes all of it and ends
                                // the loop; a smaller one is used up, and the remainder drops,
                                // rounded to four decimals. Example: 10 outgoing against sources
                                // of 4, 3 and 8 saves 4, 3 and then 3.
                                while(data.fetch()) {
                                    if (data.getDouble("Num_") >= total) {
                                        bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), total, cdsTranB.getString("CWCode_"), data.getString("TBNo_"));
                                        break;
                                    }

                                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), data.getDouble("Num_"), cdsTranB.getString("CWCode_"), data.getString("TBNo_"));
                                    total = Utils.roundTo(total - data.getDouble("Num_"), -4);
                                }

                                // Quantities are summed per part in first-seen order, so two lines
                                // of the same part with 2 and 5 are checked once as 7.
                                if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                                    items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                                } else {
                                    items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                                }
                            }
                        }

                        for (String partCode : items.keySet()) {
                            // A part's lot status is set for this document only when checkLotNo
                            // accepts the summed quantity.
                            if (bean.checkLotNo(this, tbNo, partCode, items.get(partCode))) {
                                bean.updateNum_Status(tbNo, partCode, 1);
                            }
                        }

                        // Cloud warehouse stock is deducted by queueing the body as a Finish
                        // message. All other documents apply the collected book changes
                        // immediately.
                        if (isCsmCWCode && isAsync) {
                            RemoteSyncQueueData data = new RemoteSyncQueueData();
                            DataSet dataIn = (new DataSet()).appendDataSet(cdsTranB);
                            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
                            data.setSrcTB(TBType.BO);
                            data.setData(dataIn);
                            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
                            Application.getBean(QueueUpdatePartStock.class).appendToLocal(this, data);
                        } else {
                            um.execute();
                        }

                        // The head takes the recomputed total and becomes confirmed and final only
                        // after the stock step has run without throwing.
                        cdsTranH.edit();
                        cdsTranH.setValue("TOriAmount_", fOriAmount);
                        cdsTranH.setValue("Status_", 1);
                        cdsTranH.setValue("Final_", true);
                        cdsTranH.setValue("UpdateUser_", this.getUserCode());
                        cdsTranH.setValue("UpdateDate_", new Datetime());
                        cdsTranH.post();
                        SyncERP sync = new SyncERP(this);
                        DataSet dsErp = new DataSet();
                        dsErp.head().copyValues(cdsTranH.current());
                        dsErp.appendDataSet(cdsTranB);
                        sync.upload(this.dataIn(), "TranBO", dsErp);
                        // documents of an earlier month need the stock recalculated
                        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
                            AsyncService svr = new AsyncService(this);
                            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
                            svr.dataIn().head().setValue("TBNo_", tbNo);
                            svr.setSubject("其它出库单跨月生效库存回算" + tbNo);
                            svr.exec(new Object[0]);
                        }

                        String tempStr = String.format("%s 确认了草稿状态的其它出库单 %s", this.getSession().getUserName(), tbNo);
                        HistoryLevel.Year1.append(this, tempStr);
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Voids a document that was never confirmed. Because Final_ blocks voiding, no stock books are
     * touched; only the head status, the inspection rows for one corp and the lot records change.
     */
    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException, WorkingException {
        // AllowEof is true here, so openTranDetail does not reject a missing head.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "stock.tran.bo");
        DataValidateException.stopRun("您没有其他出库单作废权限，不允许作废！", !ps.isRecycle() && !isAsync);
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        } else if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        } else {
            cdsTranH.edit();
            cdsTranH.setValue("Status_", -1);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            if ("224023".equals(this.getCorpNo())) {
                this.deleteinspection(tbNo);
            }

            // Every lot record saved under this document number is removed through LotNo_BO.
            Application.getBean(this, LotNo_BO.class).delete(this, tbNo);
            String tempStr = String.format("%s 作废了草稿状态的其它出库单 %s", this.getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
            return true;
        }
    }

    /**
     * Deletes every inspection row of the document in the current corp, one row at a time until
     * the query is at its end.
     */
    private void deleteinspection(String tbNo) {
        MysqlQuery inspection = new MysqlQuery(this);
        inspection.add("select * from %s", new Object[]{"inspection"});
        SqlWhere where = inspection.addWhere();
        where.eq("CorpNo_", this.getCorpNo());
        where.eq("TBNo_", tbNo);
        where.build();
        inspection.open();
        while (!inspection.eof()) {
            inspection.delete();
        }
    }

    /**
     * Opens the head and all body rows of ATBNo in the current corp into the caller's queries,
     * which the caller then reads and edits. AllowEof false turns a missing head into
     * TBNoNotFindException, while true leaves that check to the caller. The body opens even when
     * it has no rows.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof) throws TBNoNotFindException {
        cdsTranH.add("select * From %s", new Object[]{"TranC2H"});
        SqlWhere whereH = cdsTranH.addWhere();
        whereH.eq("CorpNo_", this.getCorpNo());
        whereH.eq("TBNo_", ATBNo);
        whereH.build();
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        } else {
            cdsTranB.add("select * From %s", new Object[]{"TranC2B"});
            SqlWhere whereB = cdsTranB.addWhere();
            whereB.eq("CorpNo_", this.getCorpNo());
            whereB.eq("TBNo_", ATBNo);
            whereB.build();
            cdsTranB.open();
        }
    }

    /**
     * Builds print data: a head with names filled in and one output row per body line. The rows
     * come from an inner join of head and body, so a document without body rows is reported as
     * missing.
     */
    public DataSet getReportData(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("其他出库单号不允许为空！", !headIn.hasValue("TBNo_"));
        String tbNo = headIn.getString("TBNo_");
        DataSet dataOut = this.dataOut();
        DataRow head = dataOut.head();
        MysqlQuery query = new MysqlQuery(handle);
        SqlWhere where = query.addWhere();
        where.eq("h.CorpNo_", handle.getCorpNo());
        where.eq("h.TBNo_", tbNo);
        query.add("select h.TBNo_,h.TBDate_,h.DeptCode_,h.ManageNo_,h.WHCode_,h.Remark_,h.UpdateUser_,h.AppUser_,");
        query.add("b.It_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.CurStock_,b.Num_,b.OriUP_,b.OriAmount_,b.Remark_,b.PartCode_");
        query.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_ = b.TBNo_", new Object[]{"TranC2H", "TranC2B"});
        where.build();
        SqlQuery open = query.open();
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), open.eof());
        // Head fields come from the first joined row, since every row of the join repeats the same
        // head values.
        head.copyValues(open.current(), new String[]{"TBNo_", "TBDate_", "DeptCode_", "ManageNo_", "WHCode_", "Remark_", "UpdateUser_", "AppUser_"});
        BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
        open.first();

        while(open.fetch()) {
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
            // DefaultCW_ is set only when the part is found in the part cache; otherwise that
            // column stays unset for the row.
            partBatch.get(new String[]{open.getString("PartCode_")}).ifPresent((item) -> {
                dataOut.setValue("DefaultCW_", item.getDefaultCW_());
            });
            dataOut.post();
        }

        // When the corp shows default warehouses, rows are sorted by DefaultCW_ and It_ is
        // rewritten as the printed position, so the sorted lines read 1, 2, 3 and on.
        if (CorpConfig.showPartDefaultCW(this)) {
            dataOut.first();
            dataOut.setSort(new String[]{"DefaultCW_"});

            while(dataOut.fetch()) {
                dataOut.setValue("It_", dataOut.recNo());
            }
        }

        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findBatch.getOrDefault(DeptEntity::getName_, head.getString("DeptCode_"));
        head.setValue("DeptName_", deptName);
        ReportOptions app = new ReportOptions(this);
        head.setValue("CorpName_", app.getCorpName());
        String updateUser = head.getString("UpdateUser_");
        head.setValue("UpdateName_", UserList.getName(updateUser));
        String appUser = head.getString("AppUser_");
        head.setValue("AppName_", UserList.getName(appUser));
        // The result is this service's own dataOut, marked with state 1.
        return dataOut.setState(1);
    }

    /**
     * Export variant of search, with the same optional filters on the head alias. It joins the
     * body so each body line becomes one row carrying its head fields, and heads without body rows
     * are left out.
     */
    public DataSet exportList(IHandle handle, DataRow headIn) {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        f.byField("h.TB_", TBType.BO.name());
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }

        if (headIn.hasValue("DeptCode_")) {
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }

        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("h.Status_>-1");
            }
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.Remark_", "h.ManageNo_"}, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("AppUser_")) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }

        f.add("select h.*,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.CurStock_,b.It_ from %s h", new Object[]{"TranC2H"});
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", new Object[]{"TranC2B"});
        f.setOrderText("order by TBNo_,TBDate_");
        f.open();
        MysqlQuery dataOut = f.dataSet();
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);

        // Department names are written into the query's own rows, which are returned directly
        // through setOk.
        while(dataOut.fetch()) {
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
        }

        return dataOut.setOk();
    }
}
