/*
 * Manages stock-count bills of type AE, whose headers live in TranC2H and whose detail rows live
 * in TranC2B, both keyed by corp number and bill number. Drafts are saved, searched, printed and
 * generated from stock tables. updateStatus1 makes a draft effective by posting each row's Num_
 * (NewStock_ minus CurStock_) through an UpdateManager, and updateStatus0 posts the negated
 * amounts. The bill-level operations load header and detail through OpenTranDetail before they
 * act. A second group of methods builds stock-check reports (t_stock_check_report with
 * t_stock_change_detail) and turns their rows into AE bills.
 */
package site.obvoro.stock.ae;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableForecastTeamMode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.EnableUpdateCWByBill;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.csm.queue.QueueUpdatePartStock;
import site.obvoro.common.csm.queue.RemoteSyncQueueData;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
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
import site.obvoro.common.stock.entity.StockChangeDetailEntity;
import site.obvoro.common.stock.entity.StockCheckReportEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.stock.entity.Tranc2bEntity;
import site.obvoro.common.stock.entity.Tranc2hEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AE;
import site.obvoro.stock.lotNo.SvrLotNo;

/**
 * Spring prototype scope makes the container create a new instance on every bean request, rather
 * than sharing one instance across callers.
 */
@Component
@Scope("prototype")
@LastModified(name = "王明", date = "2024-01-23")
public class TAppTranAE extends CustomService {

    /**
     * 获得指定仓别的商品库存数量
     * 
     * @param ACWCode     仓别
     * @param APartCode   商品编号
     * @return 库存数量
     * @throws DataValidateException
     */
    public static double GetCWCodeStockNum(CustomService AOwner, String ACWCode, String APartCode)
            throws DataValidateException {
        // Only an empty string is rejected here; a null part code passes this check, because
        // equals on a literal returns false for null.
        if ("".equals(APartCode)) {
            throw new DataValidateException("商品料号不允许为空！");
        }
        double Result;
        // 当仓库代码不为空时，读指定仓库的库存数
        if (!"".equals(ACWCode)) {
            Result = GetStockDetail.getStockNum(AOwner, APartCode, ACWCode);
        } else {
            // 当仓库代码为空时，读total库存数
            Result = GetStockTotal.getStockNum(AOwner, AOwner.getCorpNo(), APartCode);
        }
        return Result;
    }

    // 保存盘点单
    public boolean modify() throws TBNoNotFindException, DataException {
        // New and existing bills both go through Save, which decides between insert and edit by
        // whether the bill number is found for the corp.
        return Save();
    }

    // 保存盘点单
    public boolean append() throws TBNoNotFindException, DataException {
        return Save();
    }

    /**
     * Loads one bill for editing. The header goes to dataOut's head with department, applicant and
     * updater names added, and the detail rows get IDCode_, DefaultCW_ and UseLotNo from the part
     * master. OpenTranDetail is called with AllowEof false, so an unknown number raises
     * TBNoNotFindException.
     */
    public boolean download() throws TBNoNotFindException, DataValidateException, PartNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }

        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        // 读盘点单
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        // 读部门名称
        DataRow headOut = dataOut().head();
        // copyValues brings every column of the stored header into the output head, so later
        // lookups read DeptCode_, AppUser_ and UpdateUser_ from there.
        headOut.copyValues(cdsTranH.current());

        // One BatchCache serves every lookup in this call, and getOrDefault maps a department code
        // to its name through DeptEntity::getName_.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(
                DeptEntity::getName_,
                headOut.getString("DeptCode_"));
        headOut.setValue("DeptName", deptName);

        // 读申请人
        String appUser = headOut.getString("AppUser_");
        headOut.setValue("AppName", UserList.getName(appUser));
        // 读更新人
        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName", UserList.getName(updateUser));

        // 读盘点单明细
        BatchCache<PartinfoEntity> part = EntityQuery.findBatch(this, PartinfoEntity.class);
        // The detail rows are appended to dataOut before the loop, so the loop writes IDCode_,
        // DefaultCW_ and UseLotNo straight onto the rows returned to the caller.
        dataOut().appendDataSet(cdsTranB);

        LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
        while (dataOut().fetch()) {
            Optional<PartinfoEntity> optional = part.get(dataOut().getString("PartCode_"));
            optional.ifPresent(i -> {
                dataOut().setValue("IDCode_", i.getIDCode_());
                // A DefaultCW_ value already on the row is kept. OpenTranDetail's PartInfo join
                // supplies that value when showPartDefaultCW is on; otherwise the part master's
                // value fills the empty field.
                if (!dataOut().current().hasValue("DefaultCW_")) {
                    dataOut().setValue("DefaultCW_", i.getDefaultCW_());
                }
            });
            // UseLotNo is set on every row, including rows whose part code is absent from the
            // PartInfo cache, which get no IDCode_.
            dataOut().setValue("UseLotNo", bean.isUseLotNo(this, dataOut().getString("PartCode_")));
        }

        return true;
    }

    /**
     * Writes a draft in one Transaction. It creates or edits the header, deletes every stored
     * detail row and rebuilds the rows from dataIn in input order, then sets TOriAmount_ from the
     * new rows. Each failure path calls fail and returns false before commit is reached.
     */
    public boolean Save() throws TBNoNotFindException, DataException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // 外部接口不检查库房是否启用、不做数据转换
            boolean isAsync = headIn.getBoolean("isAsync");
            // 已生效的单据，返回错误
            if (headIn.getBoolean("Final_")) {
                fail("调用错误，不能保存已生效的数据！");
                return false;
            }
            // 检查部门代码是否存在
            if (headIn.hasValue("DeptCode_")) {
                String deptCode = headIn.getString("DeptCode_");
                EntityQuery.findOne(this, DeptEntity.class, deptCode)
                        .orElseThrow(() -> new DataValidateException(
                                String.format("部门代码 %s 不存在，请检查您的输入！", deptCode)));
            }
            // An explicit CostCorpNo_ takes priority over the belonging corp code. When both are
            // empty, the number comes from the plain AE sequence instead of the corp-specific one.
            String corpCode = headIn.hasValue("CostCorpNo_") ? headIn.getString("CostCorpNo_")
                    : ObvoroCommon.getBelongCorpCode(this);
            // 获得或生成新的单号
            String tbNo = headIn.getString("TBNo_");
            // Only an empty TBNo_ triggers numbering. A supplied number that is not found is still
            // accepted, because OpenTranDetail runs with AllowEof true and the header is then
            // inserted under that number.
            if ("".equals(tbNo)) {
                if ("".equals(corpCode))
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AE);
                else
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AE, corpCode);
            }
            // 打开表
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            // 初始数据表
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // 避免改到已经确认的单据
            if (!cdsTranH.eof()) {
                // Only Status_ 1 is refused. Drafts (0), voided bills (-1) and bills set to 2 by
                // the workflow branch of UpdateStatus1 can all be saved again.
                if (cdsTranH.getInt("Status_") == 1) {
                    fail("已确认的单据不可以进行修改保存！");
                    return false;
                }
            }

            // 若表头无记录，则附加并获得单号
            if (cdsTranH.eof()) {
                // ID_, applicant, application date and cost corp are written only when the header
                // is inserted, so saving again keeps the original applicant and date.
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("CostCorpNo_", corpCode);
            } else {
                cdsTranH.edit();
            }
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            // 批量赋值
            cdsTranH.copyRecord(headIn,
                    new String[] { "TBDate_", "DeptCode_", "SalesCode_", "ManageNo_", "Remark_", "Status_", "Currency_",
                            "ExRate_", "Final_", "Tax_", "PayType_", "OrdNo_", "Type_" });
            cdsTranH.setValue("TB_", TBType.AE.name());
            cdsTranH.setValue("TBNo_", tbNo);
            // The total is zeroed here and replaced after the detail rows are rebuilt. The posted
            // header therefore never keeps a stale amount.
            cdsTranH.setValue("TOriAmount_", 0);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // Each save issues a fresh UpdateKey_ on the header, and each rebuilt detail row also
            // gets its own new key further down.
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());

            if (headIn.exists("WHCode_")) {
                cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));
            }
            // 当未启动仓别时，不记录其相关信息
            TWHControl whs = TWHControl.getWHControl(this);
            // When warehouses are disabled (whcNone), non-async saves store the fixed name 仓库.
            // Async calls keep whatever WHCode_ the input carried.
            if (!isAsync && whs.equals(TWHControl.whcNone))
                cdsTranH.setValue("WHCode_", "仓库");
            cdsTranH.post();

            // 检查仓别是否正确，正常情况下，这个仓别不可能为空或不存在
            String WHCode = cdsTranH.getString("WHCode_");
            // This check runs after the header post, so an empty warehouse returns false with the
            // header posted but the transaction not committed.
            if ("".equals(WHCode)) {
                fail("仓别不允许为空");
                return false;
            }
            // 以下处理单身数据
            DataSet dataIn = this.dataIn();

            // 删除已有记录
            cdsTranB.first();
            // The loop deletes the current row until the set reaches eof. When the cursor reports
            // record 1, the bill's lot-number records are also removed through LotNo_AE.
            while (!cdsTranB.eof()) {
                cdsTranB.delete();
                // 删除原有批号
                if (cdsTranB.recNo() == 1) {
                    LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
                    bean.delete(this, tbNo);
                }
            }

            // 为新单身赋值
            DataValidateException.stopRun("单身记录超过1000笔，不允许保存，请您分多张单据保存！", dataIn.size() > 1000);

            double toriAmount = 0;
            dataIn.first();
            // 遍历处理，同时累加 OriAmount_
            while (dataIn.fetch()) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                String partCode = dataIn.getString("PartCode_");
                cdsTranB.setValue("PartCode_", partCode);
                cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                // It_ is taken from the new row's record number, so the rows are renumbered 1..n
                // in input order and any It_ sent by the client is ignored.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("SpareNum_", dataIn.getDouble("SpareNum_"));
                cdsTranB.setValue("CostUP_", dataIn.getDouble("CostUP_"));
                cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_"));
                cdsTranB.setValue("NewStock_", dataIn.getDouble("NewStock_"));
                cdsTranB.setValue("LotNo_", dataIn.getString("LotNo_"));
                cdsTranB.setValue("ProductCode_", dataIn.getString("ProductCode_"));

                // Num_ is the counted difference. For example, NewStock_ 8 with CurStock_ 10 gives
                // Num_ -2, and with OriUP_ 5 OriAmount_ becomes -10.
                double num = cdsTranB.getDouble("NewStock_") - cdsTranB.getDouble("CurStock_");
                cdsTranB.setValue("Num_", num);
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * num);
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                // 指定默认仓别
                String CWCode = WHCode;
                // With per-row warehouses (whcBody), every input row must carry CWCode_. Otherwise
                // the header's warehouse is copied onto each row, and any CWCode_ sent is ignored.
                if (whs == TWHControl.whcBody) {
                    if ("".equals(Utils.trim(dataIn.getString("CWCode_")))) {
                        fail("单身仓别不允许为空");
                        return false;
                    }
                    CWCode = dataIn.getString("CWCode_");
                }
                cdsTranB.setValue("CWCode_", CWCode);
                cdsTranB.setValue("DefaultCW_", dataIn.getString("DefaultCW_"));

                cdsTranB.post();
                // The sum uses the value read back after post, so it matches what was stored for
                // each row.
                toriAmount = toriAmount + cdsTranB.getDouble("OriAmount_");
            }
            // 更新合计金额
            cdsTranH.edit();
            // Only the header total is rounded; each row's OriAmount_ keeps the unrounded product.
            cdsTranH.setValue("TOriAmount_", Utils.roundTo(toriAmount, -2));
            cdsTranH.post();

            // 写入返回值
            DataSet dataOut = this.dataOut();
            // The client gets the saved header, including a newly assigned TBNo_, together with
            // the rebuilt rows.
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);

            tx.commit();
            return true;
        }
    }

    // 查询盘点单
    public boolean search() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        // Users with ShowAllCus on filter by the AppUser_ they send. Everyone else is always
        // limited to bills they applied for.
        if (ShowAllCus.isOn(this))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        else
            f.byField("h.AppUser_", getUserCode()); // 普通用户只能查询自己生成的单据
        f.byField("h.TB_", TBType.AE.name());
        // A Status_ above -2 filters on that exact status. A value of -2 or lower switches to
        // Status_>-1, which returns drafts, effective and pending bills but not voided ones.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2)
                f.byField("h.Status_", headIn.getInt("Status_"));
            else
                f.byParam("h.Status_>-1");
        }
        // Only TBDate_From is tested for presence; TBDate_To is read alongside it as the upper
        // bound of the range.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        Variant ADay = new Variant();
        // When hiding history applies, ADay receives a day count, and bills dated before today
        // minus that count are dropped. With ADay 30, only the last 30 days remain.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        if (headIn.hasValue("Type_")) {
            // 按单据类型查询
            f.byField("Type_", headIn.getInt("Type_"));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // A part filter keeps headers that have at least one TranC2B row for that part. Single
        // quotes in the code are doubled before it goes into the SQL text.
        if (headIn.hasValue("PartCode_"))
            f.byParam(String.format("exists(select PartCode_ from %s where CorpNo_=N'%s' and TBNo_=h.TBNo_ and PartCode_='%s')",
                    "TranC2B", this.getCorpNo(), headIn.getString("PartCode_").replace("'", "''")));
        f.add("select h.* from %s h", "TranC2H");
        f.setOrderText("order by h.TBNo_,h.TBDate_");

        MysqlQuery cdsTmp = f.open();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Names are written onto the query's own rows, and those rows are then appended to dataOut
        // as they stand.
        while (cdsTmp.fetch()) {
            // 读申请人与更新人
            String appUser = cdsTmp.getString("AppUser_");
            cdsTmp.setValue("AppName", UserList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTmp.setValue("UpdateName", UserList.getName(updateUser));
            // 读取部门名称
            String deptName = findDeptBatch.getOrDefault(
                    DeptEntity::getName_,
                    cdsTmp.getString("DeptCode_"));
            cdsTmp.setValue("DeptName", deptName);
            // Only bills waiting for workflow approval get the audit trail. "<br>" is replaced
            // with "&nbsp;".
            if (cdsTmp.getInt("Status_") == 2) {
                // This makes one local service call per bill with Status_ 2, so the number of
                // calls grows with the number of pending bills in the result.
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this, DataRow.of("TBNo_", cdsTmp.getString("TBNo_"), "data", ""))
                        .getHeadOutElseThrow()
                        .getString("result");
                cdsTmp.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 更改单据状态 * AParams: Status_:新状态，-1－作废;0－撤销;1－确认;
    @Deprecated
    public boolean update_status() throws ServiceException, DataException {
        // Status -1 is routed to updateStatus3 (void). Any value other than 0, 1 or -1 throws
        // DataValidateException.
        int Status = dataIn().head().getInt("Status_");
        switch (Status) {
            case 0:
                return updateStatus0();
            case 1:
                return updateStatus1();
            case -1:
                return updateStatus3();
            default:
                throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(Status));
        }
    }

    /**
     * Cancels an effective bill. The permission check and UpdateStatus0 run inside the
     * transaction, and the accounting and moving-average cost messages are sent after the try
     * block, only when UpdateStatus0 returned true.
     */
    public boolean updateStatus0() throws ServiceException, DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            // 权限检查：库存盘点单撤销
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            DataValidateException.stopRun("您没有库存盘点单撤销权限，不允许撤销！", !ps.isCancel());

            result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        // These follow-ups run after the commit. cdsTranH still holds the header loaded by
        // UpdateStatus0, so the bill date sent to accounting is the one that was just processed.
        if (result) {
            ITransferAcc bean = ITransferAcc.getBean(TBType.AE);
            if (bean != null) {
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AE,
                        AcSourceDataEntity.TbStateEnum.草稿);
            }
            // 加权平均更新商品成本均价
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                // The second argument is 0 for a cancel here and 1 for a confirm in updateStatus1.
                CostPriceData data = new CostPriceData(tbNo, 0);
                QueueCostPrice queue = new QueueCostPrice();
                // 发送队列消息
                queue.appendToLocal(this, data);
            }
        }
        return true;
    }

    /**
     * Confirms a draft. The structure mirrors updateStatus0: a permission check and UpdateStatus1
     * inside the transaction, then accounting (生效) and cost messages after commit, sent only when
     * UpdateStatus1 returned true.
     */
    public boolean updateStatus1() throws ServiceException, DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result;
        try (Transaction tx = new Transaction(this)) {
            // 权限检查：库存盘点单生效
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            DataValidateException.stopRun("您没有库存盘点单生效权限，不允许生效！", !ps.isFinish());

            result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        // UpdateStatus1 also returns true when the workflow branch only set Status_ to 2, so this
        // block runs in that case as well.
        if (result) {
            ITransferAcc bean = ITransferAcc.getBean(TBType.AE);
            if (bean != null) {
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AE,
                        AcSourceDataEntity.TbStateEnum.生效);
            }
            // 加权平均更新商品成本均价
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, 1);
                QueueCostPrice queue = new QueueCostPrice();
                // 发送队列消息
                queue.appendToLocal(this, data);
            }
        }
        return true;
    }

    /**
     * Voids a draft. UpdateStatus3 either throws or returns true, so the 作废 accounting message
     * after the try block is reached only after a committed void.
     */
    public boolean updateStatus3() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);

        try (Transaction tx = new Transaction(this)) {
            // 权限检查：库存盘点单作废
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            DataValidateException.stopRun("您没有库存盘点单作废权限，不允许作废！", !ps.isRecycle());

            boolean result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
            if (result) {
                tx.commit();
            }
        }
        ITransferAcc bean = ITransferAcc.getBean(TBType.AE);
        if (bean != null) {
            bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AE,
                    AcSourceDataEntity.TbStateEnum.作废);
        }
        return true;
    }

    /**
     * Assembles print data for one bill, with header values and names in the output head and one
     * output row per detail row. TNum in the head is the sum of the stored Num_ values.
     */
    public boolean GetReportData1() throws DataValidateException, ServiceExecuteException {
        // 读取配置参数
        ReportOptions app = new ReportOptions(this);

        DataRow headOut = this.dataOut().head();
        DataSet dataOut = this.dataOut();

        String tbNo = this.dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("盘点单号不允许为空", "".equals(tbNo));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,"
                + "TOriAmount_,WHCode_,Final_");
        cdsTranH.add("from %s", "TranC2H");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();

        DataValidateException.stopRun("盘点单不存在", cdsTranH.eof());
        // fnl records whether the bill is effective; draft bills print their counted columns as
        // zero further down.
        boolean fnl = cdsTranH.getBoolean("Final_");

        headOut.setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
        headOut.setValue("TBNo_", cdsTranH.getString("TBNo_"));
        headOut.setValue("WHCode_", cdsTranH.getString("WHCode_"));
        headOut.setValue("DeptCode_", cdsTranH.getString("DeptCode_"));
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(
                DeptEntity::getName_,
                headOut.getString("DeptCode_"));
        headOut.setValue("DeptName_", deptName);

        headOut.setValue("ManageNo_", cdsTranH.getString("ManageNo_"));
        headOut.setValue("Remark_", cdsTranH.getString("Remark_"));

        headOut.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_"));
        headOut.setValue("Final_", fnl);
        headOut.setValue("AppUser_", UserList.getName(cdsTranH.getString("AppUser_")));
        headOut.setValue("PrintUser_", this.getSession().getUserName());
        headOut.setValue("CorpName_", app.getCorpName());

        MysqlQuery cdsTranB = new MysqlQuery(this);
        // The inner join to PartInfo means detail rows whose part is missing from the part master
        // are not printed.
        cdsTranB.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.LotNo_,");
        cdsTranB.add("b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_,b.NewStock_,");
        cdsTranB.add("pi.IDCode_,pi.BoxCode_,pi.Barcode_,pi.DefaultCW_,pi.UseLotNumber_");

        cdsTranB.add("from %s b", "TranC2B");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.add("order by b.It_");
        cdsTranB.open();
        BatchCache<CusInfoEntity> cl = null;
        MysqlQuery mq = null;
        // For this one corp number, the LotNo_ of lot-tracked parts is matched against ManageNo_
        // of OrdH orders with Status_ 1. The order's customer short name then fills CusName_.
        if ("214021".equals(this.getCorpNo())) {
            cl = EntityQuery.findBatch(this, CusInfoEntity.class);
            List<String> lotNo = cdsTranB.records().stream().filter(
                    f -> f.getBoolean("UseLotNumber_")
            ).map(m -> m.getString("LotNo_")).collect(Collectors.toList());
            if (!Utils.isEmpty(lotNo)) {
                mq = new MysqlQuery(this);
                mq.add("select ManageNo_,CusCode_ from %s", "OrdH");
                mq.addWhere().eq("CorpNo_", getCorpNo()).in("ManageNo_", lotNo).eq("Status_", 1).build();
                mq.openReadonly();
            }
        }
        // 遍历单身，累加数量
        double totalNum = 0;
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            dataOut.append();
            dataOut.current().copyValues(cdsTranB.current(),
                    new String[] { "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "SpareNum_",
                            "OriUP_", "OriAmount_", "Remark_", "CurStock_", "IDCode_", "BoxCode_", "Barcode_",
                            "DefaultCW_", "NewStock_", "LotNo_" });
            // Rows with this fixed part code print Num_ as 0, yet the line below still adds their
            // stored Num_ to totalNum.
            if ("{04}".equals(cdsTranB.getString("PartCode_"))) {
                dataOut.setValue("Num_", 0);
            } else {
                dataOut.setValue("Num_", cdsTranB.getDouble("Num_"));
            }
            totalNum += cdsTranB.getDouble("Num_");
            // On a draft, NewStock_ and Num_ print as 0 while TNum keeps the stored sum. For
            // example, two rows with Num_ 3 and -1 print zeros, and TNum is 2.
            if (!fnl) {
                dataOut.setValue("NewStock_", 0);
                dataOut.setValue("Num_", 0);
            }
            dataOut.post();
            // Rows whose lot number matches no order, and every row outside that corp, get an
            // empty CusName_.
            if (mq != null && cl != null) {
                if (mq.locate("ManageNo_", cdsTranB.getString("LotNo_"))) {
                    dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, mq.getString("CusCode_")));
                } else {
                    dataOut.setValue("CusName_", "");
                }
            } else {
                dataOut.setValue("CusName_", "");
            }
        }
        headOut.setValue("TNum", totalNum);
        return true;
    }

    /**
     * Generates new draft AE bills from the current stock of one warehouse, selected by AEMode.
     * Each part gets one detail row with CurStock_ and NewStock_ both equal to its stock, so Num_
     * starts at 0. A new header is started at row 1 and at every multiple of 1000.
     */
    public boolean AppendWHCodeAE() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            boolean syncErp = EnableSyncERP.isOn(this);

            // The mere presence of SyncERPToVine disables the ERP-sync guard, whatever its value.
            if (dataIn().head().exists("SyncERPToVine"))
                syncErp = false;

            if (syncErp)
                throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");

            // ATBDate is used only as the cutoff for NotAEPart mode. Headers created by CreateH
            // are always dated today.
            Datetime ATBDate = new FastDate();
            Variant ATBNo = new Variant();
            // ym is the current year-month, which selects the StockNum rows (YM_) used by the
            // month-based modes.
            String ym = new Datetime().getYearMonth();
            String AWHCode = dataIn().head().getString("CWCode_");
            String ADeptCode = dataIn().head().getString("DeptCode_");
            String AEMode = dataIn().head().getString("AEMode_");
            String APartBrand = dataIn().head().getString("PartBrand_");

            if (dataIn().head().exists("TBDate_"))
                ATBDate = dataIn().head().getFastDate("TBDate_");

            if ("".equals(AWHCode))
                throw new DataValidateException("仓别不允许为空！");
            if ("".equals(ADeptCode))
                throw new DataValidateException("部门不允许为空！");

            MysqlQuery cdsTmp = new MysqlQuery(this);
            if ("CWCodeStock".equals(AEMode)) {
                // 指定仓库，但数量不等于0的所有商品
                cdsTmp.add("select s.PartCode_,s.Stock_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.InUP_ ");
                // CWCodeStock: parts whose StockNum row for this warehouse and month has non-zero
                // stock. Parts with Classify_ 1 are excluded here and in every other mode.
                cdsTmp.add("from %s s inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_ ", "StockNum", "PartInfo");
                cdsTmp.addWhere().eq("s.CorpNo_", this.getCorpNo()).eq("s.CWCode_", AWHCode).build();
                cdsTmp.add("and s.Stock_<>0 and s.YM_=%s and p.Classify_<>1", ym);
                cdsTmp.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
            } else if ("ALLStock".equals(AEMode)) {
                // 所有有库存的商品
                cdsTmp.add("select ps.Code_ as PartCode_,ps.Stock_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.InUP_ ");
                // ALLStock reads PartStock, with no month filter. It matches the warehouse against
                // the part master's CWCode_, not a stock row's warehouse, and also keeps only
                // parts with Used_ below 2.
                cdsTmp.add("from %s ps inner join %s p on ps.CorpNo_=p.CorpNo_ and ps.Code_=p.Code_ ", "PartStock", "PartInfo");
                cdsTmp.addWhere().eq("ps.CorpNo_", this.getCorpNo()).eq("p.CWCode_", AWHCode).build();
                cdsTmp.add("and ps.Stock_<>0 ");
                cdsTmp.add("and p.Used_<2 and p.Classify_<>1");
                cdsTmp.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
            } else if ("PartBrand".equals(AEMode)) {
                // 品牌有库存商品
                cdsTmp.add("select s.PartCode_,s.Stock_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.InUP_ ");
                cdsTmp.add("from %s s inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_ ", "StockNum", "PartInfo");
                SqlWhere where = cdsTmp.addWhere().eq("s.CorpNo_", this.getCorpNo()).eq("s.CWCode_", AWHCode);
                // PartBrand: an empty brand means all brands. This mode has no Stock_<>0
                // condition, so StockNum rows with zero stock for the month are included.
                if (!"".equals(APartBrand))
                    where.eq("p.Brand_", APartBrand);
                where.build();
                cdsTmp.add("and p.Used_<2 and s.YM_=%s and p.Classify_<>1", ym);
                cdsTmp.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
            } else if ("NotAEPart".equals(AEMode)) {
                // 指定日期之后未做过盘点的有库存商品
                StringBuffer sql = new StringBuffer();
                // A correlated subquery on alias st. It finds effective AE bills (Final_ 1) dated
                // after ATBDate that hold the same part in the same row warehouse.
                sql.append(String.format("select b.PartCode_ from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ " +
                        "where h.TB_='AE' and h.CorpNo_=N'%s' and b.CWCode_=st.CWCode_ and b.PartCode_=st.PartCode_ and h.Final_=1 and h.TBDate_ > '%s'", "TranC2H", "TranC2B", this.getCorpNo(), ATBDate));

                cdsTmp.add("select st.PartCode_,st.Stock_,p.Desc_,p.Spec_,p.Unit_,p.UPControl_,p.InUP_ from %s st ", "StockNum");
                cdsTmp.add("inner join %s p on st.CorpNo_=p.CorpNo_ and st.PartCode_=p.Code_ ", "PartInfo");
                cdsTmp.addWhere().eq("st.CorpNo_", this.getCorpNo()).eq("st.CWCode_", AWHCode).build();
                cdsTmp.add("and st.Stock_<>0 ");
                // NotAEPart keeps non-zero stock rows for which that subquery finds nothing, and
                // it additionally requires UPControl_>=0.
                cdsTmp.add("and not exists(%s) and st.YM_=%s and p.Used_<2 and p.UPControl_>=0 and p.Classify_<>1", sql, ym);
            } else if ("DefaultCWCode".equals(AEMode)) {
                // 商品资料默认仓别等于该仓别
                cdsTmp.add("select p.Code_ as PartCode_,ifnull(s.Stock_,0) as Stock_,p.Desc_,p.Spec_,p.Unit_,");
                cdsTmp.add("p.UPControl_,p.InUP_ from %s p", "PartInfo");
                // The left join gives every active part whose default warehouse is AWHCode a row,
                // and ifnull turns a missing stock row into 0.
                cdsTmp.add("left join %s s on s.CorpNo_='%s' and s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_", "StockNum", this.getCorpNo());
                cdsTmp.add("and s.CWCode_=p.CWCode_ and s.YM_='%s'", ym);
                cdsTmp.addWhere().eq("p.CorpNo_", this.getCorpNo()).eq("p.CWCode_", AWHCode).build();
                cdsTmp.add("and p.Used_<2 and p.Classify_<>1");
                cdsTmp.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
            } else
                throw new DataValidateException("暂不支持此操作");
            cdsTmp.open();
            if (cdsTmp.eof())
                throw new DataValidateException(String.format(" %s 没有库存不等于零商品明细，请检查！", AWHCode));
            while (!cdsTmp.eof()) {
                // 第一笔及每满1000笔时新建单头
                if (cdsTmp.recNo() == 1 || Utils.trunc(cdsTmp.recNo() / 1000.0) == cdsTmp.recNo() / 1000.0) {
                    // CreateH writes the new number into ATBNo, and the detail rows that follow
                    // read it until the next header replaces it.
                    CreateH(AWHCode, ADeptCode, ATBNo); // 新建单头
                }
                // It_ is recNo modulo 1000. The first bill gets 1..999, and each later bill starts
                // with the row at a multiple of 1000, whose It_ is 0.
                CreateB(ATBNo.getString(), AWHCode, cdsTmp.getString("PartCode_"), cdsTmp.getString("Desc_"),
                        cdsTmp.getString("Spec_"), cdsTmp.getString("Unit_"), cdsTmp.recNo() % 1000,
                        cdsTmp.getDouble("InUP_"), cdsTmp.getDouble("Stock_"));// 将该记录附加到单身
                cdsTmp.next();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Returns, for each input row whose part exists, its It_ together with the part master's InUP_
     * as OriUP_. Nothing is written to the database.
     */
    public boolean RepairTranAE_OriUP() {
        boolean syncErp = EnableSyncERP.isOn(this);

        if (dataIn().head().exists("SyncERPToVine"))
            syncErp = false;

        if (syncErp) {
            fail("您已启动与ERP软件同步，不能再执行此操作！");
            return false;
        }

        StringBuffer partList = new StringBuffer();
        DataSet dataIn = dataIn();
        dataIn.first();
        // Builds a quoted, comma-separated IN list with single quotes doubled. A code is appended
        // only when Utils.pos returns 0 for it against the list built so far.
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            if ("".equals(partList.toString()))
                partList.append(String.format("'%s'", partCode.replace("'", "''")));
            else if (Utils.pos(partCode, partList.toString()) == 0)
                partList.append(String.format(",'%s'", partCode.replace("'", "''")));
        }

        // An empty list returns false without a failure message.
        if ("".equals(Utils.trim(partList.toString())))
            return false;

        MysqlQuery cdsPartUP = new MysqlQuery(this);
        cdsPartUP.add("select Code_,InUP_ as OriUP_ from %s where CorpNo_='%s' and Code_ in (%s)",
                "PartInfo", this.getCorpNo(), partList);
        cdsPartUP.open();

        DataSet dataOut = dataOut();
        dataIn.first();
        while (dataIn.fetch()) {
            // Rows whose part code is not in PartInfo produce no output row, so the output can be
            // shorter than the input.
            if (cdsPartUP.locate("Code_", dataIn.getString("PartCode_"))) {
                dataOut.append();
                dataOut.setValue("It_", dataIn.getInt("It_"));
                dataOut.setValue("OriUP_", cdsPartUP.getDouble("OriUP_"));
                dataOut.post();
            }
        }
        return true;
    }

    // 更新当前品号的库存数 * AParams: TBNo_:单号;PartCode_:品号;NewStock_:新的库存数;
    public boolean UpdateStock() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            boolean syncErp = EnableSyncERP.isOn(this);

            if (dataIn().head().exists("SyncERPToVine"))
                syncErp = false;

            if (syncErp)
                throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");

            DataRow headIn = this.dataIn().head();

            String tbNo = headIn.getString("TBNo_");
            String remark = headIn.getString("Remark_");
            String partCode = headIn.getString("PartCode_");
            double newStock = headIn.getDouble("NewStock_");

            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("PartCode_", partCode).build();
            cdsTranB.open();

            // When a part appears on several rows of the bill, the query returns all of them and
            // only the current, first row is edited.
            if (cdsTranB.eof()) {
                this.fail(String.format("%s 单号中找不到商品编号 %s！", tbNo, partCode));
                return false;
            }
            cdsTranB.edit();
            cdsTranB.setValue("NewStock_", newStock);
            cdsTranB.setValue("Remark_", remark);

            // 重新计算数量及金额
            cdsTranB.setValue("Num_", newStock - cdsTranB.getDouble("CurStock_"));
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
            cdsTranB.post();

            tx.commit();
            return true;
        }
    }

    /**
     * Applies imported counts to an existing bill. Each input row updates the first TranC2B row
     * with the same PartCode_, taking both CurStock_ and NewStock_ from the import; LotNo_ is
     * taken only for lot-tracked parts.
     */
    public boolean importModify() {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();

            String tbNo = dataIn.head().getString("TBNo_");
            MysqlQuery cdsTranB = new MysqlQuery(this);
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
            cdsTranB.open();

            dataIn.first();
            while (dataIn.fetch()) {
                double newStock = dataIn.getDouble("NewStock_");
                double curStock = dataIn.getDouble("CurStock_");
                String remark = dataIn.getString("Remark_");
                String lotNo = dataIn.getString("LotNo_");
                // One unknown part code returns false before commit, so none of the rows edited
                // earlier in the loop are committed.
                if (!cdsTranB.locate("PartCode_", dataIn.getString("PartCode_"))) {
                    this.fail(String.format("%s 单号中找不到商品编号 %s！", tbNo, dataIn.getString("PartCode_")));
                    return false;
                }
                PartinfoEntity entity = EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_")).get();
                cdsTranB.edit();
                cdsTranB.setValue("CurStock_", curStock);
                cdsTranB.setValue("NewStock_", newStock);
                cdsTranB.setValue("Remark_", remark);
                if (entity.getUseLotNumber_()) {
                    cdsTranB.setValue("LotNo_", lotNo);
                }
                // Num_ subtracts the CurStock_ just set from the import. For example, an import of
                // 6 against 9 gives -3.
                cdsTranB.setValue("Num_", newStock - cdsTranB.getDouble("CurStock_"));
                cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Num_") * cdsTranB.getDouble("OriUP_"));
                cdsTranB.post();
            }
            tx.commit();
            return true;
        }
    }

    // 获取盘点单历史资料（AppRow:盘点单头）* AParams: TBNo_:单号;DeptCode_:部门代码;TBDate_From:单据日期区间（起）;TBDate_To:单据日期区间（止）
    public DataSet searchHistoryAE(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byParam("TB_='AE'");

        if (headIn.exists("DeptCode_"))
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.exists("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.exists("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.exists("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select * from %s ", "TranC2H");
        MysqlQuery query3 = f.openReadonly();
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (query3.fetch()) {
            String deptName = findDeptBatch.getOrDefault(
                    DeptEntity::getName_,
                    query3.getString("DeptCode_"));
            query3.setValue("DeptName", deptName);
        }
        return query3.setState(1);
    }

    // 获取盘点单历史明细资料（TranAE:盘点单头）* AParams: TBNo_:单号;
    public boolean Download_AEDetail() throws DataValidateException {
        ReportOptions app = new ReportOptions(this);
        boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;

        DataSet dataIn = dataIn();
        List<String> items = new ArrayList<>();
        dataIn.first();
        while (dataIn.fetch())
            items.add(dataIn.getString("TBNo_"));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (items.isEmpty())
            f.byField("TBNo_", dataIn.head().getString("TBNo_"));
        else
            f.byRange("TBNo_", items.toArray(new String[0]));
        f.add("select * from %s ", "TranC2B");
        MysqlQuery cdsAE = f.open();
        DataValidateException.stopRun("找不到符合条件的数据，请重新查询！", cdsAE.eof());

        DataSet dataOut = dataOut().appendDataSet(cdsAE);
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("It_", dataOut.getInt("It_"));
            dataOut.setValue("PartCode_", dataOut.getString("PartCode_"));
            dataOut.setValue("Desc_", dataOut.getString("Desc_"));
            dataOut.setValue("Spec_", dataOut.getString("Spec_"));
            dataOut.setValue("Unit_", dataOut.getString("Unit_"));
            dataOut.setValue("Num_", dataOut.getDouble("Num_"));

            // With prices hidden (upHide), the loop does not rewrite OriUP_ and OriAmount_.
            if (ShowInUP) {
                dataOut.setValue("OriUP_", dataOut.getDouble("OriUP_"));
                dataOut.setValue("OriAmount_", dataOut.getDouble("OriAmount_"));
            }
            dataOut.setValue("NewStock_", dataOut.getDouble("NewStock_"));
            dataOut.setValue("CurStock_", dataOut.getDouble("CurStock_"));
            dataOut.setValue("Remark_", dataOut.getString("Remark_"));
        }
        return true;
    }

    // AParams: DeptCode_:部门代码;CWCode_:仓库代码;TBNo_:盘点单号;
    public boolean CopyFromHistoryAE() throws DataValidateException {
        boolean syncErp = EnableSyncERP.isOn(this);

        if (dataIn().head().exists("SyncERPToVine"))
            syncErp = false;

        if (syncErp)
            throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");

        ReportOptions app = new ReportOptions(this);
        BuildQuery f = new BuildQuery(this);
        boolean ShowInUP = app.getShowInUP() != TUserUPControl.upHide;

        String DeptCode = dataIn().head().getString("DeptCode_");
        if ("".equals(DeptCode))
            throw new DataValidateException("部门代码不允许为空！");
        String cwCode = dataIn().head().getString("CWCode_");
        if ("".equals(cwCode))
            throw new DataValidateException("仓别代码不允许为空！");
        String CopyAENo = dataIn().head().getString("TBNo_");
        if ("".equals(CopyAENo))
            throw new DataValidateException("被复制的单号不允许为空！");

        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", CopyAENo);
        f.add("select b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,b.Num_,b.OriUP_,b.NewStock_,b.Remark_ ");
        f.add("from %s b ", "TranC2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        // The inner join drops detail rows whose part no longer exists in PartInfo.
        MysqlQuery cdsTmp = f.open();

        while (!cdsTmp.eof()) {
            dataOut().append();
            dataOut().setValue("Code_", cdsTmp.getString("PartCode_"));
            dataOut().setValue("Desc_", cdsTmp.getString("Desc_"));
            dataOut().setValue("Spec_", cdsTmp.getString("Spec_"));
            dataOut().setValue("Unit_", cdsTmp.getString("Unit_"));
            if (ShowInUP) {
                dataOut().setValue("OriUP_", cdsTmp.getDouble("OriUP_"));
            }
            dataOut().setValue("NewStock_", cdsTmp.getDouble("NewStock_"));
            dataOut().setValue("Remark_", cdsTmp.getString("Remark_"));
            // For example, a copied NewStock_ of 20 against a current stock of 15 in cwCode gives
            // Num_ 5.
            dataOut().setValue("CurStock_", GetStockDetail.getStockNum(this, cdsTmp.getString("PartCode_"), cwCode));
            dataOut().setValue("Num_", dataOut().getDouble("NewStock_") - dataOut().getDouble("CurStock_"));
            dataOut().post();
            cdsTmp.next();
        }
        return true;
    }

    // 重新读取各单身商品的账面库存
    public boolean ReGetCurStock() throws DataValidateException, PartNotFindException {
        LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
        for (dataIn().first(); !dataIn().eof(); dataIn().next()) {
            String PartCode = dataIn().getString("PartCode_");// 商品编号
            if ("".equals(PartCode)) {
                throw new DataValidateException("错误的调用方式，商品编号不允许为空！");
            }
            // 获取仓库代码，如果不存在，则默认为空
            String CWCode = dataIn().getString("CWCode_");
            dataOut().append();
            dataOut().setValue("PartCode_", PartCode);
            if (!bean.isUseLotNo(this, PartCode))
                dataOut().setValue("CurStock_", GetCWCodeStockNum(this, CWCode, PartCode));
            else
                dataOut().setValue("CurStock_",
                        SvrLotNo.getLotNoStock(this, CWCode, PartCode, dataIn().getString("LotNo_")));
            dataOut().setValue("LotNo_", dataIn().getString("LotNo_"));
        }
        return true;
    }

    /**
     * Deletes a bill's detail rows and header in one transaction. A missing bill raises
     * TBNoNotFindException through OpenTranDetail. Only Status_ 1 blocks deletion, so drafts,
     * voided and pending bills can be removed.
     */
    public boolean delete() throws TBNoNotFindException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            String ATBNo = dataIn().head().getString("TBNo_");
            OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
            if (cdsTranH.getInt("Status_") == 1) {
                fail("已确认的单据不可以删除！");
                return false;
            }
            if (cdsTranB.size() > 0) {
                while (cdsTranB.fetch())
                    cdsTranB.delete();
            }
            if (cdsTranH.size() > 0) {
                cdsTranH.delete();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * CostUP_ from the part master, with InUP_ used when CostUP_ is 0, and 0 when the part is not
     * found. For example, CostUP_ 0 and InUP_ 12 give 12.
     */
    private double GetCostUP(String partCode) {
        double value = 0;
        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElse(null);
        if (item != null) {
            value = item.getCostUP_();
            if (value == 0)
                value = item.getInUP_();
        }
        return value;
    }

    /**
     * AllowEof false turns a missing header into TBNoNotFindException, while Save passes true so
     * it can insert the header. The detail query always opens; with showPartDefaultCW on, it joins
     * PartInfo to add DefaultCW_, and that inner join leaves out rows whose part is missing.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws TBNoNotFindException {
        cdsTranH.setMaximum(-1);
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "TranC2H");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        cdsTranB.setMaximum(-1);
        cdsTranB.clear();
        if (CorpConfig.showPartDefaultCW(this)) {
            cdsTranB.add("select b.*,pi.DefaultCW_ from %s b", "TranC2B");
            cdsTranB.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
            cdsTranB.addWhere().eq("b.CorpNo_", this.getCorpNo()).eq("b.TBNo_", tbNo).build();
        } else {
            cdsTranB.add("select * from %s", "TranC2B");
            cdsTranB.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        }
        cdsTranB.open();
    }

    /**
     * Adds amount to the department's Amount_, and throws when the department is missing.
     * Confirming passes -TOriAmount_ and cancelling passes +TOriAmount_, so a bill of 500
     * confirmed and then cancelled nets to zero.
     */
    private void UpdateAmount(String deptCode, double amount) throws DataValidateException {
        EntityOne.open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new DataValidateException(String.format("%s 部门不存在", deptCode)))
                .update(item -> {
                    item.setAmount_(item.getAmount_() + amount);
                });
    }

    /**
     * Reverses an effective bill inside the caller's transaction. It runs the blocking checks,
     * clears Final_ on each row, posts the negated Num_ per row to stock, releases lot records,
     * sets the header back to draft, and then queues follow-up work.
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AE);
        if (accBean != null) {
            // A bill that the accounting bean reports as already transferred cannot be cancelled.
            if (accBean.isToAcc(cdsTranB, tbNo)) {
                throw new DataValidateException("此单已抛转至财务不允许撤销！");
            }
        }
        boolean isAsync = dataIn().head().getBoolean("isAsync");

        String whCode = cdsTranH.getString("WHCode_");
        // For warehouses where checkCwCodeRepair is true, only async calls may cancel. Such calls
        // leave stock posting to the remote queue further down.
        boolean isCsmCWCode = ObvoroCommon.checkCwCodeRepair(this, whCode);
        if (isCsmCWCode && !isAsync) {
            throw new DataValidateException(String.format("此单据 %s 为云仓管理盘点单据，不允许手动撤销!", tbNo));
        }

        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        if (u8.isPresent()) {
            // When a SearchU8Impl plugin is registered, it checks the bill against the listed
            // document kinds before any change is made.
            u8.get().isSyncToU8(this, tbNo, List.of("otherin", "otherout"));
        }

        // Status checks run after the accounting and period checks. A bill with Status_ 2 passes
        // both branches here.
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(
                    String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        // Every registered verify plugin sees the loaded header and rows before anything changes,
        // and an exception from one aborts the cancel.
        List<TAppTranAE_UpdateStatus0Impl> plugins = PluginsFactory.getPluginsList(this, TAppTranAE_UpdateStatus0Impl.class);
        for (TAppTranAE_UpdateStatus0Impl item : plugins) {
            item.updateStatus0_verify(this, cdsTranH, cdsTranB);
        }

        // 是否开启了工作流
        ServiceSign svr0 = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.AE.name()));
        boolean workFlowEnabled = svr0.getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            // 更新工作流状态
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }
        // 更新库存
        UpdateManager um = new UpdateManager(this);
        // Stock is booked to the month of the bill date, both in the total table and in the
        // per-warehouse table.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // 登记全库存表
        um.addBook(new StockTotalBook());
        // 登记仓别库存表
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        // 库存日志
        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
        Set<String> items = new HashSet<>();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            // Sign reversal. A row that confirmed a shortage of Num_ -3 posts +3 here, and a
            // surplus of +2 posts -2.
            double num = -cdsTranB.getDouble("Num_");
            // When the reversed amount is positive (the bill had removed stock), the part is
            // collected for one status update after the loop. Otherwise the row's lot is updated
            // with its own LotNo_ and Num_.
            if (!isCsmCWCode) {
                if (num > 0) {
                    if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                        items.add(cdsTranB.getString("PartCode_"));
                    }
                } else {
                    if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                        bean.updateNum_Status(tbNo, cdsTranB.getString("LotNo_"), cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"), -1);
                    }
                }
            }
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            // Cloud-warehouse rows in async calls skip stock posting and logging, because the
            // queue message below carries them. Final_ has already been cleared on them.
            if (isCsmCWCode && isAsync) {
                continue;
            }
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cdsTranB.getString("CWCode_"));
            stockData.setStock(num);
            // For example, Num_ -3 with SpareNum_ 1 and OriUP_ 5 gives num 3 and spareNum -1, so
            // the adjustment amount is (3+1)*5 = 20.
            stockData.setAdjuNum(num)
                    .setAdjuAmount((num - spareNum) * oriUP);
            // 记录库存日志
            stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), //
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
        }

        // The set holds each lot-tracked part once, however many rows it had.
        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }

        // 执行库存更新
        um.execute();

        // The queued data is the bill's rows plus the bill date in the head, marked as Cancel for
        // the remote consumer.
        if (isCsmCWCode && isAsync) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet()
                    .appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_")); // 注入单据日期
            data.setSrcTB(TBType.AE);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);

            QueueUpdatePartStock queue = Application.getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());

        // The department amount is raised by the bill total before the header post, which reverses
        // the deduction made at confirm.
        UpdateAmount(cdsTranH.getString("DeptCode_"), cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();

        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAE", dsErp);

        if (EnableForecastTeamMode.isOn(this)) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.updateAvailableNum);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("Status_", 0);
            svr.setSubject("盘点单撤销更新预售商品团队可用量" + tbNo);
            svr.exec();
        }

        // When the month-based subtraction of today from the bill date is negative, the bill
        // belongs to an earlier month, so an asynchronous stock recalculation is queued for it.
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("盘点单跨月撤销库存回算" + tbNo);
            svr.exec();
        }

        String tempStr = String.format("%s 撤消了已生效的盘点单据 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Makes a draft effective inside the caller's transaction. It validates the date, period,
     * status and warehouse, and may stop at workflow status 2. Otherwise it checks price and book
     * stock per row, writes lot records, posts stock through UpdateManager, and finishes the
     * header and follow-ups.
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        // 读取配置参数
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsPartUP = new MysqlQuery(this);
        TWHControl whs = TWHControl.getWHControl(this);

        // Only whole months are compared. A date later in the current month is accepted, while any
        // date in next month is rejected.
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }

        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 判断当前单据状态，0表示草稿，1表示生效，－1表示作废
        if (cdsTranH.getInt("Status_") == 1)
            throw new DataValidateException("不可以重复确认单据！");
        else if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以确认已作废单据！");

        boolean isAsync = dataIn().head().getBoolean("isAsync");
        String whCode = cdsTranH.getString("WHCode_");
        boolean isCsmCWCode = ObvoroCommon.checkCwCodeRepair(this, whCode);
        // Non-async calls may not confirm bills of cloud warehouses as reported by
        // checkCwCodeRepair.
        if (!isAsync && isCsmCWCode) {
            throw new DataValidateException(String.format("您不能直接对云仓进行盘点操作，如需盘点请联系云仓【%s】的管理员进行操作！", whCode));
        }

        DataRow headIn = this.dataIn().head();

        // 盘点异动原因判断
        if ("131001".equals(this.getCorpNo())) {
            // For this one corp number, an empty Remark_ blocks confirmation unless the input
            // carries SyncERPToVine.
            String remark = cdsTranH.getString("Remark_");
            if (Utils.isEmpty(remark)) {
                if (!headIn.hasValue("SyncERPToVine"))
                    throw new DataValidateException("异动原因为空，生效失败！");
            }
        }

        // The date may move to today before the book month is set below, so stock is booked to the
        // effective date's month; the month check above used the stored date.
        cdsTranH.edit();

        // 是否需要调整单据日期到今天
        if (UpdateTBDateToEffectiveDate.isOn(this))
            cdsTranH.setValue("TBDate_", new FastDate());
        // 当未启动仓别时，不记录其相关信息
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", "仓库");
        }
        cdsTranH.post();

        // 检查仓别是否正确，正常情况下，这个仓别不可能为空或不存在
        if ("".equals(whCode)) {
            throw new DataValidateException("仓别不允许为空");
        }

        if (cdsTranB.eof()) {
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        }

        // 是否是工作流模式
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));

        ServiceSign svr0 = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", tb.name()));
        boolean workFlowEnabled = svr0.getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");

        // When the workflow's check rejects the header, the bill is set to Status_ 2 with
        // WorkFlow_ in the output, and true is returned without touching stock.
        if (workFlowEnabled) {
            // 获取当前单据工作流实现类
            String flowClass = WorkflowConfig.getFlowClass(this, tb);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // 获取数量总和
            Double nums = cdsTranB.records().stream().mapToDouble(item -> item.getDouble("Num_")).sum();
            cdsTranH.setValue("Nums_", nums);
            // 条件判断成功则生效，不成功则审核
            if (!obj.check(cdsTranH.current())) {
                cdsTranH.edit();
                cdsTranH.setValue("Status_", 2);
                cdsTranH.setValue("UpdateUser_", this.getUserCode());
                cdsTranH.setValue("UpdateDate_", new Datetime());
                cdsTranH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return true;
            }
        }

        double fOriAmount = 0;
        // When the user's price display is upHide, the part master's InUP_ is loaded so rows with
        // OriUP_ 0 can take it.
        boolean hideUP = app.getShowInUP() == TUserUPControl.upHide;
        if (hideUP) {
            cdsPartUP.clear();
            cdsPartUP.add("select B.PartCode_,S.InUP_ from %s B", "TranC2B");
            cdsPartUP.add("inner join %s S on", "PartInfo");
            cdsPartUP.add("B.CorpNo_=S.CorpNo_ and B.PartCode_=S.Code_");
            cdsPartUP.addWhere().eq("B.CorpNo_", this.getCorpNo()).eq("B.TBNo_", cdsTranH.getString("TBNo_")).build();
            cdsPartUP.open();
        }
        // 更新库存
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        // 登记全库存表
        um.addBook(new StockTotalBook());
        // 登记仓别库存表
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        // 库存日志
        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_AE bean = Application.getBean(this, LotNo_AE.class);

        // 批号异动后累加
        Map<String, Double> items = new LinkedHashMap<>();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            double tempUP = cdsTranB.getDouble("OriUP_");
            if (tempUP == 0 && hideUP) {
                if (cdsPartUP.size() > 0 && cdsPartUP.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                    tempUP = cdsPartUP.getDouble("InUP_");
                }
            }
            // 单价不允许为零
            if (!this.getCorpNo().equals("131001")) {
                if (!isCsmCWCode)
                    if (tempUP == 0 && !dataIn().head().getBoolean("SkipUP"))
                        throw new DataValidateException(String.format("序%d, 单价不允许为0！", cdsTranB.getInt("It_")));
            }
            // 指定默认仓别
            cdsTranB.edit();
            // 写入单身仓号
            switch (whs) {
                // 启用单头仓别（默认值）
                case whcNone:
                    // 启用单头仓别
                case whcHead:
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                // 启用单身仓别 - 判断是否为空
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_")))
                        throw new DataValidateException("仓别不允许为空");
                    break;
            }

            // The book stock is re-read and must equal the saved CurStock_ exactly. This is
            // skipped for the fixed corp, for SyncERPToVine, for AdjustDeptStock, and for bills
            // generated from a stock-check report. For example, a saved 10 against a current 8
            // throws.
            if (!getCorpNo().equals("131001") && !headIn.hasValue("SyncERPToVine")
                    && (!headIn.hasValue("AdjustDeptStock")) && (cdsTranH.getEnum("Type_", Tranc2hEntity.TypeEnum.class) != Tranc2hEntity.TypeEnum.盘点报告生成)) {
                double newStock;
                // 检查账面库存是否有变更
                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    newStock = SvrLotNo.getLotNoStock(this, cdsTranB.getString("CWCode_"),
                            cdsTranB.getString("PartCode_"), cdsTranB.getString("LotNo_"));
                } else {
                    newStock = GetCWCodeStockNum(this, cdsTranB.getString("CWCode_"),
                            cdsTranB.getString("PartCode_"));
                }
                if (newStock != cdsTranB.getDouble("CurStock_")) {
                    String it = cdsTranB.getString("It_");
                    throw new DataValidateException(String.format("序 %s 账面库存数据发生变更，请把账面库存修正后，再确认", it));
                }
            }
            // The confirmed price is stored back, CostUP_ is refreshed from the part master, and
            // OriAmount_ is recomputed from it.
            cdsTranB.setValue("Final_", true);
            // 金额与数量
            cdsTranB.setValue("OriUP_", tempUP);
            cdsTranB.setValue("CostUP_", GetCostUP(cdsTranB.getString("PartCode_")));
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();
            // fOriAmount later replaces the header total without rounding.
            fOriAmount = fOriAmount + cdsTranB.getDouble("OriAmount_");
            double num = cdsTranB.getDouble("Num_");
            // For a positive Num_, a lot number is required and one lot record of that quantity is
            // saved. For a negative Num_, the quantity is drawn from the source records returned
            // by searchSrcNo, in order.
            if (!isCsmCWCode && bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {// 判断盘点是否使用批号
                if (num > 0 && Utils.isEmpty(cdsTranB.getString("LotNo_"))) {
                    throw new DataValidateException(String.format("商品 %s,%s 已启用批号管理，批号不允许为空！",
                            cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                } else if (num > 0) {
                    bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), Math.abs(num), cdsTranB.getString("CWCode_"), "");
                } else {
                    DataSet data = SvrLotNo.searchSrcNo(this, cdsTranB.current());
                    double total = Math.abs(num);
                    // For example, Num_ -5 with sources of 3 and 4 saves 3 against the first,
                    // leaving 2, then saves 2 against the second and stops.
                    while (data.fetch()) {
                        if (data.getDouble("Num_") >= total) {
                            bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), total, cdsTranB.getString("CWCode_"), data.getString("TBNo_"));
                            break;
                        } else {
                            bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), data.getDouble("Num_"), cdsTranB.getString("CWCode_"), data.getString("TBNo_"));
                            // The remainder is rounded after each subtraction, so repeated
                            // fractional quantities still reach the >= comparison cleanly.
                            total = Utils.roundTo(total - data.getDouble("Num_"), -4);
                        }
                    }
                }
                // Quantities are summed per part as absolute values. Rows of +2 and -3 for one
                // part give 5 for the check after the loop.
                double lotNum = Math.abs(num);
                if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                    items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + lotNum);
                } else {
                    items.put(cdsTranB.getString("PartCode_"), lotNum);
                }
            }

            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");// 使用单身中的单价
            // Stock is posted unless the bill is a cloud-warehouse bill in an async call. The log
            // entry uses direction 1 here, where the cancel path uses 0.
            if (!isCsmCWCode || !isAsync) {
                StockData stockData = um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setAdjuNum(num)
                        .setAdjuAmount((num - spareNum) * oriUP);
                // 记录库存日志
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), //
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);
            }

            // 生效时，更新商品信息中的默认仓别
            EntityOne<PartinfoEntity> partInfo = EntityOne.open(this, PartinfoEntity.class, cdsTranB.getString("PartCode_"));
            // The part's default warehouse changes only when the row has DefaultCW_, the value
            // differs from the master's, and EnableUpdateCWByBill is on.
            String defalutCW = cdsTranB.getString("DefaultCW_");
            if (partInfo.isPresent()
                    && cdsTranB.current().hasValue("DefaultCW_")
                    && !defalutCW.equals(partInfo.get().getDefaultCW_())
                    && EnableUpdateCWByBill.isOn(this)) {
                partInfo.update(item -> item.setDefaultCW_(defalutCW));
            }
        }
        // After every row is done, each lot-tracked part is marked with status 1 only when
        // checkLotNo accepts its summed quantity.
        for (String partCode : items.keySet()) {
            if (bean.checkLotNo(this, tbNo, partCode, items.get(partCode))) {
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }
        // 执行库存更新
        um.execute();

        if (isCsmCWCode && isAsync) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet()
                    .appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_")); // 注入单据日期
            data.setSrcTB(TBType.AE);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);

            QueueUpdatePartStock queue = Application.getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        // The header total becomes the sum of the recomputed row amounts, replacing whatever Save
        // stored.
        cdsTranH.setValue("TOriAmount_", fOriAmount);

        UpdateAmount(cdsTranH.getString("DeptCode_"), -cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();

        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranAE", dsErp);

        if (EnableForecastTeamMode.isOn(this)) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(CrmServices.TAppTaskSaleForecast.updateAvailableNum);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.dataIn().head().setValue("Status_", 1);
            svr.setSubject("盘点单生效更新预售商品团队可用量" + tbNo);
            svr.exec();
        }

        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);// 单据生效处理
            svr.setSubject("盘点单跨月生效库存回算" + tbNo);
            svr.exec();
        }

        String tempStr = String.format("%s 确认了草稿状态的盘点单据 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // After-post plugins run last, after the history entry and still inside the caller's
        // transaction. They receive the caller's original dataIn.
        List<TAppTranAE_UpdateStatus1Impl> plugins = PluginsFactory.getPluginsList(this, TAppTranAE_UpdateStatus1Impl.class);
        for (TAppTranAE_UpdateStatus1Impl item : plugins) {
            item.UpdateStatus1_afterPost(this, cdsTranH, cdsTranB, dataIn());
        }
        return true;
    }

    /**
     * Voids a draft by setting Status_ -1 and removing its lot records. Stock is untouched, and
     * effective bills must first be cancelled.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException {
        this.OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);

        // 判断当前单据状态，0表示草稿，1表示生效，－1表示作废
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以重复作废单据！");
        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        LotNo_AE bean = Application.getBean(this, LotNo_AE.class);
        bean.delete(this, ATBNo);

        String tempStr = String.format("%s 作废了草稿状态的盘点单据 %s", getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Inserts a draft header dated today with the given warehouse and department, CNY currency,
     * rate 1 and a zero total. It returns the new number through ATBNo, and the query opened with
     * a maximum of 0 rows serves only as the append target.
     */
    private void CreateH(String AWHCode, String ADeptCode, Variant ATBNo) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.setMaximum(0);
        f.add("select * ");
        f.add("from %s ", "TranC2H");
        f.open();

        // 生成新单号
        String tbNo;
        String corpCode = ObvoroCommon.getBelongCorpCode(this);
        if ("".equals(corpCode)) {
            tbNo = BuildTBNo.CreateOfTB(this, TBType.AE);
        } else {
            tbNo = BuildTBNo.CreateOfTB(this, TBType.AE, corpCode);
        }
        // The caller reads this value for every detail row until the next header is created.
        ATBNo.setValue(tbNo);

        f.dataSet().append();
        f.dataSet().setValue("ID_", Utils.newGuid());
        f.dataSet().setValue("CorpNo_", this.getCorpNo());
        f.dataSet().setValue("TBDate_", new FastDate());
        f.dataSet().setValue("WHCode_", AWHCode);
        f.dataSet().setValue("Currency_", "CNY");
        f.dataSet().setValue("ExRate_", 1);
        f.dataSet().setValue("TOriAmount_", 0);
        f.dataSet().setValue("Tax_", 0);
        f.dataSet().setValue("PayType_", 1);
        f.dataSet().setValue("DeptCode_", ADeptCode);
        f.dataSet().setValue("SalesCode_", getUserCode());
        f.dataSet().setValue("Status_", 0);
        f.dataSet().setValue("Final_", false);
        f.dataSet().setValue("TB_", TBType.AE.name());
        f.dataSet().setValue("TBNo_", tbNo);
        f.dataSet().setValue("AppUser_", this.getUserCode());
        f.dataSet().setValue("AppDate_", new Datetime());
        f.dataSet().setValue("UpdateUser_", this.getUserCode());
        f.dataSet().setValue("UpdateDate_", new Datetime());
        f.dataSet().setValue("UpdateKey_", Utils.newGuid());
        f.dataSet().post();
    }

    /**
     * Inserts one detail row with NewStock_ equal to CurStock_, so Num_ and OriAmount_ start at 0.
     * Both prices come from InUP_.
     */
    private void CreateB(String ATBNo, String AWHCode, String APartCode, String ADesc, String ASpec, String AUnit,
            Integer AIt, Double AInUp, double AStock) {
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(0);
        f.add("select * ");
        f.add("from %s ", "TranC2B");
        MysqlQuery ds = f.open();
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("TBNo_", ATBNo);
        ds.setValue("It_", AIt);
        ds.setValue("CWCode_", AWHCode);
        ds.setValue("PartCode_", APartCode);
        ds.setValue("Desc_", ADesc);
        ds.setValue("Spec_", ASpec);
        ds.setValue("Unit_", AUnit);
        ds.setValue("Num_", 0);
        ds.setValue("SpareNum_", 0);
        ds.setValue("CostUP_", AInUp);
        ds.setValue("OriUP_", AInUp);
        ds.setValue("OriAmount_", 0);
        ds.setValue("Final_", false);
        ds.setValue("NewStock_", AStock);
        ds.setValue("CurStock_", AStock);
        ds.setValue("UpdateKey_", Utils.newGuid());
        ds.post();
    }

    /**
     * Imports counts keyed by the ASIN column and builds one AE bill with a row per part and fixed
     * overseas warehouse that has a value in the file. It then inserts the header and runs
     * UpdateStatus1 in the same transaction, so the bill is stored effective or not at all.
     */
    public boolean appendInventory() throws ServiceException, DataException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            // Rows sharing an ASIN are grouped, and each group becomes the detail rows of one part
            // code.
            Map<String, List<DataRow>> partMap = dataIn.records().stream().collect(Collectors.groupingBy(e -> e.getString("ASIN")));
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.AE);
            EntityOne<Tranc2hEntity> entityH = EntityOne.open(this, Tranc2hEntity.class, tbNo);
            // A freshly generated number that already exists stops the import.
            if (entityH.isPresent()) {
                throw new DataValidateException(String.format("%s-盘点单号已存在，请重新导入", tbNo));
            }
            EntityMany<Tranc2bEntity> entityB = EntityMany.open(this, Tranc2bEntity.class, tbNo);
            List<Tranc2bEntity> addListb = new ArrayList<>();
            AtomicInteger index = new AtomicInteger();
            for (String partCode : partMap.keySet()) {
                List<DataRow> list = partMap.get(partCode);
                // A warehouse is used for a part when at least one of its rows has a non-empty
                // value in that warehouse's column.
                String ukCwCode = "", euCwCode = "", usCwCode = "", fangCwCode = "";
                for (DataRow data : list) {
                    if (!Utils.isEmpty(data.getString("UK总库存"))) {
                        ukCwCode = "英国海外仓";
                    }
                    if (!Utils.isEmpty(data.getString("EU"))) {
                        euCwCode = "欧洲海外仓";
                    }
                    if (!Utils.isEmpty(data.getString("US"))) {
                        usCwCode = "美国海外仓";
                    }
                    if (!Utils.isEmpty(data.getString("阿芳姐库存"))) {
                        fangCwCode = "阿芳仓";
                    }
                }
                // All four lookups run even when a warehouse column was empty, and a part missing
                // from PartInfo raises PartNotFindException and ends the import.
                DataSet ukDs = getPartByCwCode(partCode, ukCwCode);
                DataSet euDs = getPartByCwCode(partCode, euCwCode);
                DataSet esDs = getPartByCwCode(partCode, usCwCode);
                DataSet fangDs = getPartByCwCode(partCode, fangCwCode);

                // Quantities are summed over the group. Rows of 3 and 4 in the UK column give 7.
                double ukNum = list.stream().mapToDouble(item -> item.getDouble("UK总库存")).sum();
                double euNum = list.stream().mapToDouble(item -> item.getDouble("EU")).sum();
                double esNum = list.stream().mapToDouble(item -> item.getDouble("US")).sum();
                double fangNum = list.stream().mapToDouble(item -> item.getDouble("阿芳姐库存")).sum();

                if (!Utils.isEmpty(ukCwCode)) {
                    // The shared counter numbers rows 1, 2, 3... across all parts and warehouses
                    // of the bill.
                    Tranc2bEntity tranc2b = addTranAE(tbNo, ukCwCode, ukDs.current(), ukNum, index.addAndGet(1));
                    addListb.add(tranc2b);
                }

                if (!Utils.isEmpty(euCwCode)) {
                    Tranc2bEntity tranc2b = addTranAE(tbNo, euCwCode, euDs.current(), euNum, index.addAndGet(1));
                    addListb.add(tranc2b);
                }

                if (!Utils.isEmpty(usCwCode)) {
                    Tranc2bEntity tranc2b = addTranAE(tbNo, usCwCode, esDs.current(), esNum, index.addAndGet(1));
                    addListb.add(tranc2b);
                }

                if (!Utils.isEmpty(fangCwCode)) {
                    Tranc2bEntity tranc2b = addTranAE(tbNo, fangCwCode, fangDs.current(), fangNum, index.addAndGet(1));
                    addListb.add(tranc2b);
                }
            }

            entityB.insert(addListb);

            // The total is summed after the insert, from the rows entityB now holds.
            double toriAmount = entityB.stream().mapToDouble(item -> item.getOriAmount_()).sum();
            double newToriAmount = toriAmount;
            entityH.orElseInsert(item -> {
                item.setTB_(TBType.AE.name());
                item.setTBNo_(tbNo);
                item.setTBDate_(new FastDate());
                item.setID_(Utils.newGuid());
                item.setWHCode_(DefaultCWCode.getString(this));
                item.setStatus_(0);
                item.setPayType_(1);
                item.setCurrency_("CNY");
                item.setExRate_(1.0);
                item.setTOriAmount_(newToriAmount);
                item.setFinal_(false);
                item.setTax_(0.0);
                String deptCode = "";
                // The department comes from the AE default-department option, and stays empty when
                // that call is not OK.
                ServiceSign opt = AdminServices.TAppTBOptions.DeptDefault.callLocal(this, DataRow.of("TB_", TBType.AE.name(), "TBName_", "盘点单"));
                if (opt.isOk()) {
                    deptCode = opt.dataOut().head().getString("DeptCode_");
                }
                item.setDeptCode_(deptCode);
            });

            MysqlQuery dsH = new MysqlQuery(this);
            MysqlQuery dsB = new MysqlQuery(this);
            // Fresh queries let UpdateStatus1 reload the bill that was just inserted, so its
            // checks apply to the imported rows.
            UpdateStatus1(dsH, dsB, tbNo);
            tx.commit();
            this.dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    /**
     * Builds one unsaved detail entity. Num_ is the counted quantity minus the current stock, so a
     * count of 7 against a stock of 5 gives 2, and with InUP_ 10 OriAmount_ is 20.
     */
    private Tranc2bEntity addTranAE(String tbNo, String cwCode, DataRow ds, double num, Integer it) {
        Tranc2bEntity tranc2b = new Tranc2bEntity();
        tranc2b.setCorpNo_(this.getCorpNo());
        tranc2b.setTBNo_(tbNo);
        tranc2b.setPartCode_(ds.getString("Code_"));
        tranc2b.setDesc_(ds.getString("Desc_"));
        tranc2b.setSpec_(ds.getString("Spec_"));
        tranc2b.setUnit_(ds.getString("Unit_"));
        tranc2b.setIt_(it);
        tranc2b.setNum_(num - ds.getDouble("Stock_"));
        tranc2b.setSpareNum_(0.0);
        tranc2b.setCostUP_(0.0);
        tranc2b.setCWCode_(cwCode);
        tranc2b.setFinal_(false);
        tranc2b.setUpdateKey_(Utils.newGuid());
        tranc2b.setCurStock_(ds.getDouble("Stock_"));
        tranc2b.setNewStock_(num);
        tranc2b.setOriUP_(ds.getDouble("InUP_"));
        tranc2b.setOriAmount_(tranc2b.getOriUP_() * tranc2b.getNum_());
        return tranc2b;
    }

    /**
     * The stock join is a left join on the given warehouse and current month, so a part without a
     * stock row is still returned. Only a missing part raises PartNotFindException.
     */
    private DataSet getPartByCwCode(String partCode, String cwCode) throws PartNotFindException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CostUP_,sn.Stock_ from %s pi", "PartInfo");
        ds.add("left join %s sn on pi.CorpNo_=sn.CorpNo_ and pi.Code_=sn.PartCode_ and sn.CWCode_='%s' and sn.YM_='%s'", "StockNum", cwCode, new Datetime().getYearMonth());
        ds.addWhere().eq("pi.CorpNo_", this.getCorpNo()).eq("pi.Code_", partCode).build();
        ds.openReadonly();
        if (ds.eof())
            throw new PartNotFindException(partCode);
        else
            return ds;
    }

    /**
     * Hook called by UpdateStatus0 for every registered plugin before any change. An exception
     * from it aborts the cancel.
     */
    public interface TAppTranAE_UpdateStatus0Impl extends PluginsImpl {
        void updateStatus0_verify(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB) throws DataException;
    }

    /**
     * Hook called at the end of UpdateStatus1 with the posted header, the rows and the service
     * input.
     */
    public interface TAppTranAE_UpdateStatus1Impl extends PluginsImpl {
        void UpdateStatus1_afterPost(IHandle handle, MysqlQuery cdsTranH, MysqlQuery cdsTranB, DataSet dataIn) throws DataException;
    }

    // 复制一笔明细
    public DataSet copyBody(IHandle handle, DataRow dataIn) throws DataValidateException {
        DataValidateException.stopRun("盘点单单身不允许为空！", !dataIn.hasValue("TBNo_"));
        DataValidateException.stopRun("单身序号不允许为空！", !dataIn.hasValue("It_"));

        String tbNo = dataIn.getString("TBNo_");
        int it = dataIn.getInt("It_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select * from %s ", "TranC2B");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            ds.add("and It_='%s'", it);
            ds.open();

            DataValidateException.stopRun("单身不存在", ds.eof());

            MysqlQuery items = new MysqlQuery(this);
            items.add("select * from %s ", "TranC2B");
            items.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            items.add("and It_>'%s'", it);
            // Moving from the highest It_ down means each row moves into a number already vacated
            // by the row above it.
            items.add("order by It_ desc"); // 从后面开始刷新
            items.open();

            while (items.fetch()) {
                items.edit();
                items.setValue("It_", items.getInt("It_") + 1);
                items.post();
            }

            DataRow originItem = ds.current();
            ds.append();
            ds.copyRecord(originItem, ds.fields());
            ds.setValue("It_", it + 1);
            // The copy keeps the original's price and other fields, but counts as one new unit:
            // CurStock_ 0, NewStock_ 1, Num_ 1, with the lot and product cleared.
            ds.setValue("CurStock_", 0).setValue("NewStock_", 1);
            ds.setValue("Num_", 1).setValue("LotNo_", "").setValue("ProductCode_", "");
            ds.post();
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 盘点报告单 append
    public DataSet appendReport(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("日期不允许为空！", !headIn.hasValue("TBDate_"));
        DataValidateException.stopRun("仓别不允许为空！", !headIn.hasValue("CWCode_"));
        FastDate tbDate = headIn.getFastDate("TBDate_");
        String cwCode = headIn.getString("CWCode_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery cdsTmp = new MysqlQuery(handle); // 帐面数量
            cdsTmp.add("select s.PartCode_,s.Stock_");
            cdsTmp.add("from %s s inner join %s p on s.CorpNo_=p.CorpNo_ and s.PartCode_=p.Code_ ", "StockNum", "PartInfo");
            SqlWhere where = cdsTmp.addWhere();
            where.eq("s.CorpNo_", this.getCorpNo()).eq("s.YM_", new Datetime().getYearMonth());
            if (headIn.hasValue("PartCode_"))
                where.eq("s.PartCode_", headIn.getString("PartCode_"));
            where.eq("s.CWCode_", cwCode).neq("s.Stock_", 0).neq("p.Classify_", 1).build();
            cdsTmp.add("order by p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_");
            cdsTmp.openReadonly();

            // The movement window runs from the day after the report date up to now. headIn itself
            // is modified and sent as the search input.
            headIn.setValue("TBDate_From", tbDate.inc(Datetime.DateType.Day, 1));
            headIn.setValue("TBDate_To", new Datetime());
            // Each listed bill type gets a chk flag set to true so the search includes it.
            String tbType = "AB,AD,AO,BG,BC,BE,BA,BO,BI,AG,AI,AH,BR,AE,AL";
            String[] tbTypes = tbType.split(",");
            for (String tb : tbTypes) {
                headIn.setValue("chk" + tb, true);
            }
            headIn.setValue("CWCode_", cwCode);
            headIn.setValue("Final_", true);
            if (headIn.hasValue("PartCode_"))
                headIn.setValue("PartCode_", headIn.getString("PartCode_"));

            ServiceSign svr = StockServices.TAppStockInOut.Search.callLocal(this, headIn);
            if (svr.isFail()) {
                throw new DataValidateException(svr.dataOut().message());
            }
            // The report number is the current yyMMdd plus a four-digit sequence. A stored maximum
            // ending in 0007 gives 0008, and lastNo 12 gives 00012, trimmed to 0012.
            String date = new Datetime().format("yyMMdd");
            MysqlQuery max = new MysqlQuery(handle);
            max.add("select max(report_no_) as report_no_ from %s", "t_stock_check_report");
            max.add("where corp_no_='%s' and report_no_ like '%s%%'", handle.getCorpNo(), date);
            max.open();
            int lastNo = 1;
            if (!Utils.isEmpty(max.getString("report_no_"))) {
                lastNo = Integer.parseInt(max.getString("report_no_").substring(max.getString("report_no_").length() - 4)) + 1;
            }
            String boxNo = "000" + lastNo;
            String reportNo = date + boxNo.substring(boxNo.length() - 4);
            DataSet dataOut = svr.dataOut();
            DataSet dataIn = new DataSet();
            // Movements are counted only for parts that have book stock. The local dataIn set
            // gathers inNum and outNum per part.
            while (dataOut.fetch()) {
                String tb = dataOut.getString("TB_");
                String partCode = dataOut.getString("PartCode_");
                if (cdsTmp.locate("PartCode_", partCode)) {
                    if (dataIn.locate("PartCode_", partCode)) {
                        // Inbound kinds add Num_ to inNum, outbound kinds add OutNum_ to outNum,
                        // and AH and AL add both, with type true when Num_ is positive. Any other
                        // kind throws.
                        switch (TBType.of(tb)) {
                            case AB:
                            case AD:
                            case AO:
                            case AI:
                            case AG:
                            case AE:
                                dataIn.setValue("inNum", dataOut.getDouble("Num_") + dataIn.getDouble("inNum"));
                                dataOut.setValue("type", true);
                                break;
                            case BC:
                            case BG:
                            case BE:
                            case BA:
                            case BO:
                            case BI:
                            case BR:
                                dataIn.setValue("outNum", dataOut.getDouble("OutNum_") + dataIn.getDouble("outNum"));
                                dataOut.setValue("type", false);
                                break;
                            case AH:
                            case AL:
                                dataIn.setValue("inNum", dataOut.getDouble("Num_") + dataIn.getDouble("inNum"));
                                dataIn.setValue("outNum", dataOut.getDouble("OutNum_") + dataIn.getDouble("outNum"));
                                dataOut.setValue("type", (dataOut.getDouble("Num_") > 0));
                                break;
                            default:
                                throw new DataValidateException("该单别不支持！");
                        }
                    } else {
                        dataIn.append();
                        dataIn.setValue("PartCode_", partCode);

                        switch (TBType.of(tb)) {
                            case AB:
                            case AD:
                            case AO:
                            case AI:
                            case AG:
                            case AE:
                                dataIn.setValue("inNum", dataOut.getDouble("Num_"));
                                dataOut.setValue("type", true);
                                break;
                            case BC:
                            case BG:
                            case BE:
                            case BA:
                            case BO:
                            case BI:
                            case BR:
                                dataIn.setValue("outNum", dataOut.getDouble("OutNum_"));
                                dataOut.setValue("type", false);
                                break;
                            case AH:
                            case AL:
                                dataIn.setValue("inNum", dataOut.getDouble("Num_"));
                                dataIn.setValue("outNum", dataOut.getDouble("OutNum_"));
                                dataOut.setValue("type", (dataOut.getDouble("Num_") > 0));
                                break;
                            default:
                                throw new DataValidateException("该单别不支持！");
                        }
                    }
                    // With several existing reports for the date, part and warehouse, the last one
                    // iterated decides. Status 0 blocks new rows.
                    EntityMany<StockCheckReportEntity> entityOne = EntityMany.open(handle, StockCheckReportEntity.class, cond -> {
                        cond.eq("tb_date_", tbDate);
                        cond.eq("part_code_", partCode);
                        cond.eq("cw_code_", cwCode);
                    });
                    boolean choose = true;
                    if (entityOne.isPresent()) {
                        for (StockCheckReportEntity entity : entityOne) {
                            choose = entity.getStatus_() != 0;
                        }
                    }
                    String tbNo = dataOut.getString("TBNo_");
                    String it = dataOut.getString("It_");
                    // A change-detail row is inserted once per report number, bill number and
                    // line, and only when the part is not blocked.
                    EntityMany<StockChangeDetailEntity> entity = EntityMany.open(handle, StockChangeDetailEntity.class, reportNo, tbNo, it);
                    if (entity.isEmpty() && choose) {
                        entity.insert(item -> {
                            item.setReport_no_(reportNo);
                            item.setTb_date_(dataOut.getFastDate("TBDate_"));
                            item.setTbno_(tbNo);
                            item.setIt_(Integer.valueOf(it));
                            item.setPart_code_(partCode);
                            item.setCw_code_(cwCode);
                            item.setType_(dataOut.getBoolean("type"));
                            item.setNum_(dataOut.getDouble("Num_") + dataOut.getDouble("OutNum_"));
                        });
                    }
                }
            }
            while (cdsTmp.fetch()) {
                String partCode = cdsTmp.getString("PartCode_");
                EntityMany<StockCheckReportEntity> entityOne = EntityMany.open(handle, StockCheckReportEntity.class, cond -> {
                    cond.eq("tb_date_", tbDate);
                    cond.eq("part_code_", partCode);
                    cond.eq("cw_code_", cwCode);
                });
                boolean choose = true;
                if (entityOne.isPresent()) {
                    for (StockCheckReportEntity entity : entityOne) {
                        choose = entity.getStatus_() != 0;
                    }
                }
                if (choose) {
                    entityOne.insert(item -> {
                        item.setReport_no_(reportNo);
                        item.setTb_date_(tbDate);
                        item.setPart_code_(partCode);
                        item.setCw_code_(cwCode);
                        item.setWork_date_(new FastDate());
                        item.setCur_stock_(cdsTmp.getDouble("Stock_"));
                        item.setRea_stock_(0.0);
                        // rea_stock_ starts at 0, so num_ is the negated book stock until a count
                        // is entered. A book stock of 12 gives -12.
                        item.setNum_(Utils.roundTo(item.getRea_stock_() - item.getCur_stock_(), -4));
                        if (dataIn.locate("PartCode_", partCode)) {
                            item.setIn_num_(dataIn.getDouble("inNum"));
                            item.setOut_num_(dataIn.getDouble("outNum"));
                        }
                        item.setStatus_(0);
                        item.setTbno_("");
                    });
                }
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 盘点报告单 search
    public DataSet searchReport(IHandle handle, DataRow headIn) throws DataValidateException {
        Datetime tbDateTo = headIn.getDatetime("TBDate_To");
        Datetime tbDateFrom = headIn.getDatetime("TBDate_From");
        DataValidateException.stopRun("只允许查询一年内的记录！", tbDateTo.subtract(Datetime.DateType.Day, tbDateFrom) > 365);

        Datetime tbWorkDateTo = headIn.getDatetime("WorkDate_To");
        Datetime tbWorkDateFrom = headIn.getDatetime("WorkDate_From");
        DataValidateException.stopRun("只允许查询一年内的记录！", tbWorkDateTo.subtract(Datetime.DateType.Day, tbWorkDateFrom) > 365);

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select s.report_no_,s.tb_date_,s.part_code_,s.cw_code_,s.work_date_,s.cur_stock_,s.rea_stock_,s.num_,");
        ds.add("s.in_num_,s.out_num_,s.tbno_,p.Desc_,p.Spec_,p.Unit_,p.Class1_,p.Class2_,p.Class3_,p.Brand_,s.status_");

        ds.add("from %s s", "t_stock_check_report");
        ds.add("inner join %s p on s.corp_no_=p.CorpNo_ and s.part_code_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("s.corp_no_", handle.getCorpNo());
        // The search text is matched against part code, description or spec as one OR group, which
        // is joined to the other conditions with AND.
        SqlWhere search = where.AND();
        if (headIn.hasValue("SearchText_"))
            search.like("s.part_code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("TBDate_From"))
            where.between("s.tb_date_", tbDateFrom, tbDateTo);
        if (headIn.hasValue("WorkDate_From"))
            where.between("s.work_date_", tbWorkDateFrom, tbWorkDateTo);
        if (headIn.hasValue("Class1_"))
            where.eq("p.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            where.eq("p.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            where.eq("p.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Brand_"))
            where.eq("P.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("CWCode_"))
            where.eq("s.cw_code_", headIn.getString("CWCode_"));
        // StockIndex_ 1 keeps non-zero book stock and 2 keeps negative book stock; any other value
        // adds no filter.
        if (headIn.hasValue("StockIndex_")) {
            if (headIn.getInt("StockIndex_") == 1)// 库存不为0
                where.neq("s.cur_stock_", 0);
            if (headIn.getInt("StockIndex_") == 2)// 库存小于0
                where.lt("s.cur_stock_", 0);
        }
        if (headIn.hasValue("Status_"))
            where.eq("s.status_", headIn.getInt("Status_"));

        if (headIn.hasValue("ReportNo_"))
            where.eq("s.report_no_", headIn.getString("ReportNo_"));
        if (headIn.hasValue("MaxRecord_"))
            where.sqlText().setMaximum(headIn.getInt("MaxRecord_"));
        where.build();
        ds.add("order by s.work_date_,s.tb_date_");
        ds.openReadonly();
        return ds.setState(1);
    }

    // 盘点报告单 更新盘点数
    public DataSet updateReaStock(IHandle handle, DataSet dataIn) throws DataValidateException {
        while (dataIn.fetch()) {
            String reportNo = dataIn.getString("report_no_");
            String tbDate = dataIn.getString("tb_date_");
            String partCode = dataIn.getString("part_code_");
            String cwCode = dataIn.getString("cw_code_");
            EntityOne<StockCheckReportEntity> entity = EntityOne.open(handle, StockCheckReportEntity.class, reportNo, tbDate, partCode, cwCode)
                    .isEmptyThrow(() -> new DataValidateException(String.format("找不到记账日期为 %s 商品编号为 %s 仓别为 %s 的盘点报告单明细", tbDate, partCode, cwCode)));

            entity.update(item -> {
                if (dataIn.head().hasValue("status_"))
                    item.setStatus_(dataIn.head().getInt("status_"));
                else {
                    item.setRea_stock_(dataIn.getDouble("rea_stock_"));
                    item.setNum_(Utils.roundTo(item.getRea_stock_() - item.getCur_stock_(), -4));
                }
            });
        }
        return new DataSet().setState(1);
    }

    // 生成盘点单
    public DataSet createAE(IHandle handle, DataSet dataIn) throws DataValidateException {
        String deptCode = dataIn.head().getString("DeptCode_");
        DataValidateException.stopRun("部门不允许为空！", Utils.isEmpty(deptCode));
        try (Transaction tx = new Transaction(handle)) {
            dataIn.setSort("tb_date_");
            dataIn.first();
            String lastTBDate = "", tbNo = "";
            int it = 1;
            while (dataIn.fetch()) {
                String ReportNo = dataIn.getString("report_no_");
                String tbDate = dataIn.getString("tb_date_");
                String partCode = dataIn.getString("part_code_");
                String cwCode = dataIn.getString("cw_code_");

                EntityOne<StockCheckReportEntity> entity = EntityOne.open(handle, StockCheckReportEntity.class, ReportNo, tbDate, partCode, cwCode)
                        .isEmptyThrow(() -> new DataValidateException(String.format("找不到盘点报告单号为 %s 记账日期为 %s 商品编号为 %s 仓别为 %s 的盘点报告单明细", ReportNo, tbDate, partCode, cwCode)));

                if (!Utils.isEmpty(entity.get().getTbno_()))
                    throw new DataValidateException("存在已生成盘点单的明细，请不要重复生成！");

                if (entity.get().getStatus_() == -1)
                    throw new DataValidateException("存在不需生成盘点单的明细，请重新选择！");

                // Sorting by tb_date_ keeps equal dates adjacent, so a new bill starts only when
                // the date changes. Its header warehouse is taken from the first row of that date.
                if (Utils.isEmpty(lastTBDate) || !lastTBDate.equals(tbDate)) {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AE);
                    String tbNo1 = tbNo;
                    EntityOne<Tranc2hEntity> entityH = EntityOne.open(handle, Tranc2hEntity.class, tbNo)
                            .isPresentThrow(() -> new DataValidateException(String.format("盘点单 %s 已存在！", tbNo1)));

                    entityH.orElseInsert(item -> {
                        item.setID_(Utils.newGuid());
                        item.setTB_(TBType.AE.name());
                        item.setTBNo_(tbNo1);
                        item.setTBDate_(new FastDate(tbDate));
                        item.setWHCode_(cwCode);
                        item.setSalesCode_(this.getUserCode());
                        item.setDeptCode_(deptCode);
                        item.setCurrency_("CNY");
                        item.setTOriAmount_(0.0);
                        item.setExRate_(1.0);
                        item.setTax_(0.0);
                        item.setStatus_(0);
                        item.setPayType_(1);
                        // This type makes UpdateStatus1 skip the book-stock recheck for these
                        // bills.
                        item.setType_(Tranc2hEntity.TypeEnum.盘点报告生成);
                        item.setFinal_(false);
                        item.setManageNo_(entity.get().getReport_no_());
                        item.setRemark_("由盘点报告单生成");
                    });
                    it = 1;
                }
                DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
                EntityOne<PartinfoEntity> entityPart = EntityOne.open(handle, PartinfoEntity.class, partCode).isEmptyThrow(() -> new DataValidateException(String.format("商品编号 %s 不存在！", partCode)));

                String tbNo1 = tbNo;
                int it1 = it;
                // Movements since the report date are backed out of both counts. For example, cur
                // 12, rea 10, in 3 and out 1 give CurStock_ 10, NewStock_ 8 and Num_ -2.
                double curStock = Utils.roundTo(entity.get().getCur_stock_() - entity.get().getIn_num_() + entity.get().getOut_num_(), -4);
                double newStock = Utils.roundTo(entity.get().getRea_stock_() - entity.get().getIn_num_() + entity.get().getOut_num_(), -4);
                // it is advanced after the key is built, and it1 keeps the value used for this
                // row.
                EntityOne<Tranc2bEntity> entityB = EntityOne.open(handle, Tranc2bEntity.class, tbNo1, String.valueOf(it++))
                        .isPresentThrow(() -> new DataValidateException(String.format("盘点单 %s-%s 已存在！", tbNo1, it1)));

                entityB.orElseInsert(item -> {
                    item.setTBNo_(tbNo1);
                    item.setIt_(it1);
                    item.setPartCode_(partCode);
                    item.setDesc_(entityPart.get().getDesc_());
                    item.setSpec_(entityPart.get().getSpec_());
                    item.setUnit_(entityPart.get().getUnit_());
                    item.setCurStock_(curStock);
                    item.setNewStock_(newStock);
                    item.setNum_(Utils.roundTo(newStock - curStock, -4));
                    item.setCWCode_(cwCode);
                    // A price of 0.01 is not 0, so UpdateStatus1's zero-price check does not stop
                    // these rows.
                    item.setOriUP_(0.01);
                    item.setSpareNum_(0.0);
                    item.setCostUP_(0.0);
                    item.setFinal_(false);
                });
                entity.update(item -> {
                    item.setStatus_(1);
                    item.setTbno_(tbNo1);
                });
                lastTBDate = tbDate;
            }
            tx.commit();
        }
        return new DataSet().setState(1);
    }

    // 查看异动明细
    public DataSet searchStockChangeDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        DataValidateException.stopRun("盘点报告单号为空！", !headIn.hasValue("report_no_"));
        DataValidateException.stopRun("料号为空！", !headIn.hasValue("part_code_"));
        DataValidateException.stopRun("仓别为空！", !headIn.hasValue("cw_code_"));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select s.report_no_,s.tb_date_,s.part_code_,s.cw_code_,s.tbno_,s.it_,s.num_,");
        ds.add("p.Desc_,p.Spec_,p.Unit_");

        ds.add("from %s s", "t_stock_change_detail");
        ds.add("inner join %s p on s.corp_no_=p.CorpNo_ and s.part_code_=p.Code_", "PartInfo");
        SqlWhere where = ds.addWhere();
        where.eq("s.corp_no_", handle.getCorpNo()).eq("s.report_no_", headIn.getString("report_no_"));
        where.eq("s.part_code_", headIn.getString("part_code_")).eq("s.cw_code_", headIn.getString("cw_code_"));
        where.eq("s.type_", headIn.getBoolean("type_"));
        where.build();
        ds.openReadonly();
        return ds.setState(1);
    }

    /**
     * Clears the bill's workflow records, then puts the header back to Status_ 0.
     * WorkflowConfig.updateFlowH_B has already run when an effective bill is refused.
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            throw new DataValidateException("单号不允许为空");

        // 首先清除工作流已审核的单据
        WorkflowConfig.updateFlowH_B(this, tbNo);
        // 更新单据
        EntityOne<Tranc2hEntity> c2h = EntityOne.open(this, Tranc2hEntity.class, tbNo)
                .isEmptyThrow(() -> new TBNoNotFindException(tbNo));

        if (c2h.get().getStatus_() == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }

        c2h.update(item -> {
            item.setStatus_(0);
            item.setUpdateUser_(this.getUserCode());
            item.setUpdateDate_(new Datetime());
        });
        return true;
    }
}
