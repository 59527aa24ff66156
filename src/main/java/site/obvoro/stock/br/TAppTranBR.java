/*
 * Stores and processes loss-report documents, with a header row in TranC2H and numbered detail
 * lines in TranC2B. Save writes drafts, and update_status moves a document between draft (0),
 * confirmed (1) and voided (-1) inside one transaction. Confirming and cancelling post opposite
 * stock movements through UpdateManager books, allocate or release lot-number records through
 * LotNo_BR, adjust the department's Amount_, and queue cross-month stock recalculation and an ERP
 * upload. Anti-counterfeit codes are scanned onto detail lines through the partsecurity and
 * transecurity tables, and confirmation requires the scan counts to match the line quantities. The
 * remaining public methods read documents for display, printing, export and import.
 */
package site.obvoro.stock.br;

import static cn.cerc.mis.core.DataValidateException.stopRun;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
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

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistoryData;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.csm.queue.QueueUpdatePartStock;
import site.obvoro.common.csm.queue.RemoteSyncQueueData;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.finance.services.TAppACLockedSet;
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
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BR;
import site.obvoro.stock.lotNo.SvrLotNo;

/**
 * Prototype scope gives each Spring lookup a new instance, so the dataIn()/dataOut() state used by
 * every method belongs to one call.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2023-11-30")
public class TAppTranBR extends CustomService {

    /**
     * Creating and editing share Save; whether a new header is appended depends on whether TBNo_
     * is empty or not yet stored.
     */
    public boolean append() throws TBNoNotFindException, DataValidateException {
        return Save();
    }

    public boolean download() throws TBNoNotFindException, DataValidateException {
        // Opens with AllowEof true, so an unknown number raises no TBNoNotFindException here; only
        // the empty-number check below rejects input.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
        dataOut().head().copyValues(cdsTranH.current());

        // Department display names come from a BatchCache keyed by DeptCode_, so repeated codes do
        // not trigger repeated entity lookups.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName", deptName);
        String appUser = cdsTranH.getString("AppUser_");
        // AppName and UpdateName are display names resolved from the stored user codes, added next
        // to the codes themselves.
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        // 报损单明细
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Everything runs in one Transaction and is committed only at tx.commit(); the fail(...)
     * returns and every thrown validation leave before that line, so none of their writes are
     * committed.
     */
    public boolean Save() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            // 报损单主档
            DataRow headIn = dataIn().head();
            // stopRun rejects the call when its condition is true: a header already marked Final_
            // cannot be saved through this path.
            stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("Final_"));
            EntityQuery.findOne(this, DeptEntity.class, headIn.getString("DeptCode_"))
                    .orElseThrow(() -> new DataValidateException("部门名称不存在，请检查您的输入或退出系统再试一次！"));

            // The belonging corp code chooses which numbering variant builds a new TBNo_ and is
            // also stored as CostCorpNo_ on new headers.
            String corpCode = ObvoroCommon.getBelongCorpCode(this);
            String tbNo = headIn.getString("TBNo_");
            // An empty TBNo_ marks a new document, so a number is generated before the lookup;
            // with an empty corp code the two-argument CreateOfTB is used.
            if ("".equals(tbNo)) {
                if ("".equals(corpCode))
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.BR);
                else
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.BR, corpCode);
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // AllowEof is true because a freshly generated number has no stored header yet; eof
            // then selects the append branch below.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // 若已确认的单据，不允许修改保存
            if (!cdsTranH.eof() && cdsTranH.getInt("Status_") == 1)
                return fail("已确认的单据不可以进行修改保存！");

            // 报损单主档 进行数据增加或更新操作
            if (cdsTranH.eof()) {
                // Creator, creation time and CostCorpNo_ are set only when the header is first
                // appended, so later saves keep their original values.
                cdsTranH.append();
                cdsTranH.setValue("AppUser_", getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("CostCorpNo_", corpCode);
            } else
                cdsTranH.edit();
            // Only the listed header fields are taken from the input; company, type, number,
            // updater and UpdateKey_ are always set by the code below.
            cdsTranH.copyRecord(headIn,
                    new String[]{"ID_", "TBDate_", "SalesCode_", "ManageNo_", "DeptCode_", "Remark_", "Status_",
                            "Currency_", "ExRate_", "TOriAmount_", "Final_", "Tax_", "PayType_", "CashAmount_",
                            "OrdNo_"});
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TB_", TBType.BR.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // A new GUID is written as UpdateKey_ on every save, so each save leaves a different
            // key on the header.
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.setValue("WHCode_", headIn.getString("WHCode_"));

            // When the corp's warehouse control is whcNone, the header warehouse is forced to a
            // fixed literal and the input WHCode_ is ignored.
            TWHControl whs = TWHControl.getWHControl(this);
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode_", "仓库");
            }
            cdsTranH.post();
            // WHCode_ is read back after post so the forced value is the one checked; an empty
            // warehouse stops the save before any detail line is touched.
            String WHCode = cdsTranH.getString("WHCode_");
            if ("".equals(WHCode)) {
                return fail("仓别不允许为空");
            }
            // 报损单明细档 先清空再进行数据插入操作
            cdsTranB.first();
            while (cdsTranB.eof() == false) {
                cdsTranB.delete();
            }
            // The 500-row limit is checked against the input size after the old lines were
            // removed; the rejection happens inside the uncommitted transaction.
            stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", this.dataIn().size() > 500);
            dataIn().first();
            while (dataIn().eof() == false) {
                cdsTranB.append();
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // Only the listed fields come from each input row; CWCode_, CurStock_, It_ and
                // UpdateKey_ are set separately below.
                cdsTranB.copyRecord(dataIn().current(),
                        new String[]{"PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "CostUP_",
                                "OriUP_", "OriAmount_", "Remark_", "Final_", "ProductCode_", "LotNo_"});
                // It_ takes the input record number, so lines are renumbered in input order on
                // each save rather than keeping earlier line numbers.
                cdsTranB.setValue("It_", dataIn().recNo());

                // 按仓别管控方式取单身或主档的仓别
                String tmp = whs == TWHControl.whcBody ? dataIn().getString("CWCode_").trim() : WHCode;
                stopRun("单身仓别不允许为空", Utils.isEmpty(tmp));
                // CurStock_ is filled only when the line's warehouse differs from tmp; with
                // warehouse management on it reads stock for that part in that warehouse,
                // otherwise the corp-wide total for the part.
                if (!cdsTranB.getString("CWCode_").equals(tmp)) {
                    String partCode = cdsTranB.getString("PartCode_");
                    double stockNum = 0;
                    if (EnableWHManage.isOn(this))
                        stockNum = GetStockDetail.getStockNum(this, partCode, tmp);
                    else
                        stockNum = GetStockTotal.getStockNum(this, this.getCorpNo(), partCode);
                    cdsTranB.setValue("CurStock_", stockNum);
                    cdsTranB.setValue("CWCode_", tmp);
                }

                cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                cdsTranB.post();
                dataIn().next();
            }

            // 返回保存后的主从表数据
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
            return true;
        }
    }

    /**
     * 报损单单头查询
     */
    public boolean search() {
        // Builds the header search with BuildQuery; the company and the document type 'BR' are
        // fixed, and every other filter is added only when its input field is present.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byParam("h.TB_='BR'");
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // With ShowAllCus on, AppUser_ is filtered by whatever the caller passes; without it the
        // filter is pinned to the current user's own documents.
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {// 没有权限时只能查看自己制单的单据
            f.byField("h.AppUser_", getUserCode());
        }
        // 单据状态，默认显示(-1.0.1 账面 已审核 作废)
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2)
                f.byField("h.Status_", headIn.getInt("Status_"));
            else
                f.byParam("h.Status_>-1");
        }
        // The date range uses TBDate_From and TBDate_To together whenever TBDate_From is given.
        if (headIn.hasValue("TBDate_From")) // 单据日期(起始)
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // HideHistoryData restricts results to documents dated from seven days before today,
        // written as a yyyy/MM/dd literal into the condition.
        if (HideHistoryData.isOn(this)) {
            f.byParam(String.format("(h.TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -7).format("yyyy/MM/dd")));
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select h.* from %s h", "TranC2H");
        f.setOrderText("order by h.TBNo_,h.TBDate_");
        MysqlQuery cdsTmp = f.open();

        // Each result row gets DeptName from the batch cache after the query, so the SQL itself
        // needs no department join.
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName", deptName);
        }
        return true;
    }

    /**
     * Returns the detail lines of one number ordered by It_, with a running quantity total placed
     * on the output head.
     */
    public boolean search_TranC2B() {
        double TotalNum = 0;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add(
                "select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,SpareNum_,OriUP_,OriAmount_,Remark_,CurStock_ from %s where CorpNo_=N'%s' and TBNo_=N'%s' order by It_",
                "TranC2B", this.getCorpNo(), dataIn().head().getString("TBNo_"));
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        dataOut().first();
        while (dataOut().eof() == false) {
            // The raw Num_ is read before any change, so TotalNum adds the stored quantity even on
            // rows whose displayed Num_ is set to 0 below.
            double num = dataOut().getDouble("Num_");
            // Only rows whose PartCode_ equals the literal "{04}" have Num_ shown as 0; all others
            // keep their stored quantity.
            if ("{04}".equals(dataOut().getString("PartCode_")))
                dataOut().setValue("Num_", 0);
            else
                dataOut().setValue("Num_", num);
            TotalNum += num;
            // TotalNum is rewritten on every pass, so after the loop it holds the full sum, e.g.
            // rows of 3 and 5 give 3 and then 8.
            dataOut().head().setValue("TotalNum", TotalNum);
            dataOut().post();
            dataOut().next();
        }
        return true;
    }

    /**
     * 打开报损单主表以及子表
     *
     * @param AllowEof 是否允许为空
     * @throws TBNoNotFindException
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof)
            throws TBNoNotFindException {
        // Header and detail sets are opened with every column for one company and number; Save,
        // download and the three status changes all load the document through this method.
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), ATBNo);
        cdsTranH.open();
        // Only callers passing AllowEof false get TBNoNotFindException for a missing header; the
        // detail query still runs when the header is absent and AllowEof is true.
        if (!AllowEof && cdsTranH.eof())
            throw new TBNoNotFindException(ATBNo);

        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", this.getCorpNo(), ATBNo);
        cdsTranB.open();
    }

    /**
     * 带一个参数：商品代码，返回商品的成本
     */
    public double GetCostUP(String partCode) {
        // Cost falls back from CostUP_ to InUP_ when CostUP_ is 0, and a part that is not found
        // gives 0; e.g. CostUP_ 0 and InUP_ 12.5 return 12.5.
        double value = 0;
        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElse(null);
        if (item != null) {
            value = item.getCostUP_();
            if (value == 0)
                value = item.getInUP_();
        }
        return value;
    }

    public boolean modify() throws TBNoNotFindException, DataValidateException {
        return Save();
    }

    /**
     * Adds amount to the department's Amount_ and throws when the department does not exist;
     * confirming passes the document total and cancelling passes its negative, so the two cancel
     * out.
     */
    private void UpdateAmount(String deptCode, Double amount) throws DataValidateException {
        EntityOne.open(this, DeptEntity.class, deptCode)
                .isEmptyThrow(() -> new DataValidateException(String.format("%s 部门不存在", deptCode)))
                .update(item -> item.setAmount_(item.getAmount_() + amount));
    }

    @SuppressWarnings("deprecation")
    public boolean update_status() throws ServiceException, DataException {
        String tbNo = dataIn().head().getString("TBNo_");
        int status = dataIn().head().getInt("Status_");
        // Each status helper either returns true or throws, so the commit below runs whenever no
        // exception escapes.
        boolean result = false;
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // Requested Status_ selects the transition: 1 confirms, -1 voids, 0 cancels a
            // confirmation; any other value is rejected before anything is written.
            switch (status) {
                case 1: // 单据生效
                    result = this.UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                case -1: // 单据作废
                    result = this.UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: // 单据撤销
                    result = this.UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            if (result)
                tx.commit();
        }

        // The cost-price queue is filled only after the transaction has closed, and only for
        // confirm and cancel under the moving weighted average method; voiding never changes
        // stock, so it queues nothing.
        if (result && (status == 0 || status == 1)) {
            CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
            if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                CostPriceData data = new CostPriceData(tbNo, status);
                QueueCostPrice queue = new QueueCostPrice();
                queue.appendToLocal(this, data);
            }
        }
        return true;
    }

    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws ServiceException, DataException {
        // Loads with AllowEof true; a missing document still reaches the status checks below,
        // where its Status_ is read from an empty header.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        // isAsync marks a call coming from the remote-sync path: it lifts the permission check and
        // makes cloud-warehouse stock go through the queue instead of the local books.
        boolean isAsync = dataIn().head().getBoolean("isAsync");
        // 是否为云仓进销存工单
        boolean isCsmCW = ObvoroCommon.checkCwCodeRepair(this, cdsTranH.getString("WHCode_"));
        // Documents of a cloud warehouse cannot be cancelled interactively; only an isAsync call
        // may cancel them.
        if (isCsmCW && !isAsync)
            throw new WorkingException("该单来自云仓，不允许撤销！");

        // 判断用户是否有撤销权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        stopRun("您没有库存报损单撤销权限，不允许撤销！", !ps.isCancel() && !isAsync);

        // 月结验证
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 检查是否与erp对接
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("otherout"));
        }

        // The two security queries are created once and reused for every detail line when the
        // anti-counterfeit menu is enabled.
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }


		// A draft (0) or voided (-1) document cannot be cancelled; these checks come after the
		// permission, month-close and plugin calls.
		if (cdsTranH.getInt("Status_") == 0)
			throw new DataValidateException("不可以重复撤消单据！");

		if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"),
                    cdsTranH.getString("UpdateUser_")));

        // 更新库存
        UpdateManager um = new UpdateManager(this);
        // The book month comes from TBDate_, and every StockData added below is buffered in the
        // manager until um.execute() applies them together.
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();

        LotNo_BR bean = Application.getBean(this, LotNo_BR.class);
        // 收集需要处理批号的商品
        Set<String> items = new HashSet<>();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // Every line loses Final_ before stock is reversed, matching the header reset below.
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();

            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                // 记录启用批号管理的商品
                items.add(cdsTranB.getString("PartCode_"));
            }

            double num = cdsTranB.getDouble("Num_");
            double spareNum = cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            // Local stock books and the stock log are written unless the document is both a cloud
            // warehouse and an isAsync call; that one case is handled by the queue message below
            // instead.
            if (!isCsmCW || !isAsync) {
                StockData stockData = (StockData) um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                // Cancel mirrors confirm with the opposite signs: for Num_ 10, SpareNum_ 2 and
                // OriUP_ 5, stock goes +10, BrNum -10 and BrAmount -40, undoing confirm's -10, 10
                // and 40.
                stockData.setBrNum(-num).setBrAmount((num - spareNum) * oriUP * -1);

                // The trailing 0 marks this log entry as a cancellation; confirmation writes the
                // same entry with 1 and a negated quantity.
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 0);
            }

            // Restores the security records of this line to their pre-confirmation state.
            if (isMenusSecurity)
                isCwCodeAndAddStatus0(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"));
        }

		// 批量更新批号编号状态
		for (String key : items) {
			// Each collected lot-managed part gets lot status -1 for this document.
			bean.updateNum_Status(tbNo, key, -1);
        }
        // All buffered stock entries are applied here, after every line has been processed.
        um.execute();

        // For an async cloud-warehouse call the detail lines and TBDate_ are queued as a Cancel
        // message, the only stock change this case makes.
        if (isCsmCW && isAsync) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.BR);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Cancel);
            QueueUpdatePartStock queue = Application.getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        }

        // The header returns to draft with SyncStatus_ 0, and the department amount is reduced by
        // the stored TOriAmount_ that confirmation had added.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        this.UpdateAmount(cdsTranH.getString("DeptCode_"), -cdsTranH.getDouble("TOriAmount_"));
        cdsTranH.post();

        // A stock recalculation service is queued when subtract gives a negative month difference
        // between TBDate_ and today, the cross-month case named in the subject.
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("报损单跨月撤销库存回算" + tbNo);
            svr.exec();
        }

        // The header and detail lines after the change are uploaded through SyncERP under
        // "TranBR".
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBR", dsErp);

        String tempStr = String.format("%s 撤消了已生效的报损单据 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Undoes confirmation for one detail line: linked partsecurity codes go back to Status_ 1, the
     * value appendSecurityBR requires for scanning, and their transecurity rows lose Final_.
     */
    private void isCwCodeAndAddStatus0(MysqlQuery ds, MysqlQuery ds2, String brNo, String brIt) {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BRNo_='%s' and BRIt_='%s'", this.getCorpNo(), brNo, brIt);
        ds.open();

        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Status_", 1);
            ds.post();
        }

        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), brNo, brIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }


	@SuppressWarnings("deprecation")
	private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
			throws ServiceException, DataException {
        // AllowEof false makes a missing document raise TBNoNotFindException before any check.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
        TWHControl whs = TWHControl.getWHControl(this);

        boolean isAsync = dataIn().head().getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        // Without the finish permission only an isAsync call can confirm.
        stopRun("您没有库存报损单生效权限，不允许生效！", !ps.isFinish() && !isAsync);
        // 如果单据日期大于当月，则不允许生效
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }

        // 商品防伪管理验证
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // Scan counts are validated before any row is changed, so a mismatch stops
            // confirmation with nothing written.
            this.validatePartSecurity(tbNo);
        }

        // 月结验证
		TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

		// 是否已确认
		if (cdsTranH.getInt("Status_") == 1)
			throw new DataValidateException("不可以重复确认单据！");

		// Only drafts can be confirmed; confirmed (1) and voided (-1) documents are rejected.
		if (cdsTranH.getInt("Status_") == -1)
			throw new DataValidateException("不可以确认已作废单据！");

		// 指定账套生效时若无异动原因不允许生效
		if ("131001".equals(this.getCorpNo())) {
			String remark = cdsTranH.getString("Remark_");
			if (Utils.isEmpty(remark)) {
				throw new DataValidateException("异动原因为空，生效失败！");
			}
		}

        // The header is edited and posted first so the optional date reset and forced warehouse
        // are stored before the lines and stock use them.
        cdsTranH.edit();

		// 若开启单据生效日期与单据日期一致的选项，则取当前日期
		if (UpdateTBDateToEffectiveDate.isOn(this)) {
			// With UpdateTBDateToEffectiveDate on, TBDate_ becomes today, and the stock book month
			// and dates below follow the new value.
			cdsTranH.setValue("TBDate_", new FastDate());
		}

        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode_", "仓库");
        }
        cdsTranH.post(); // 先保存，后在下面调用

        String whCode = cdsTranH.getString("WHCode_");
        if ("".equals(whCode)) {
            throw new DataValidateException("仓别不允许为空");
        }

        // A document without detail lines is rejected; the header post above is inside the same
        // uncommitted transaction.
        if (cdsTranB.eof())
            throw new DataValidateException("单身记录为空，不允许确认单据！");
        double fOriAmount = 0;
        // fOriAmount collects the line amounts and becomes TOriAmount_ and the department increase
        // at the end.
        boolean isCsmCW = ObvoroCommon.checkCwCodeRepair(this, whCode); // 是否为云仓进销存

        // 更新库存
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        // 批号处理
        LotNo_BR bean = Application.getBean(this, LotNo_BR.class);
        Map<String, Double> maps = new LinkedHashMap<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            // whcHead and whcNone copy the header warehouse onto every line; whcBody keeps each
            // line's own warehouse and rejects an empty one.
            switch (whs) {
                case whcHead:
                case whcNone:
                    cdsTranB.setValue("CWCode_", whCode);
                    break;
                case whcBody:
                    if ("".equals(cdsTranB.getString("CWCode_"))) {
                        throw new WorkingException("仓别不允许为空");
                    }
                    break;
            }
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("CostUP_", GetCostUP(cdsTranB.getString("PartCode_")));
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
            cdsTranB.post();
            fOriAmount += cdsTranB.getDouble("OriAmount_");

            // Quantities are negated here, so with Num_ 10 the stock entry is -10 and BrNum is
            // +10, the reverse of cancellation.
            double num = -cdsTranB.getDouble("Num_");
            double spareNum = -cdsTranB.getDouble("SpareNum_");
            double oriUP = cdsTranB.getDouble("OriUP_");
            if (!isCsmCW || !isAsync) {
                StockData stockData = (StockData) um.add(new StockData());
                stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData.setPartCode(cdsTranB.getString("PartCode_"));
                stockData.setCwCode(cdsTranB.getString("CWCode_"));
                stockData.setStock(num);
                stockData.setBrNum(-num).setBrAmount((num - spareNum) * oriUP * -1);

                // The trailing 1 marks this log entry as a confirmation, paired with
                // cancellation's 0.
                stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), num, 1);
            }

            if (isMenusSecurity) {
                // Checks and finalises the scanned security codes of this line against its
                // warehouse.
                this.isCwCodeAndAddStatus1(cdsTmp1, cdsTmp2, cdsTranB.getString("CWCode_"), tbNo,
                        cdsTranB.getString("It_"), String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                        cdsTranH.getString("TBDate_"), cdsTranH.getString("DeptCode_"), cdsTranB.getString("Remark_"));
            }

            // 批号处理
			if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_")) && !isCsmCW) {
				if (Utils.isEmpty(cdsTranB.getString("LotNo_"))) {
					throw new WorkingException(String.format("商品 %s,%s 已启用批号管理，批号不允许为空！",
							cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
				}
				// 更新锁定批号库存量
				DataSet dataSet = SvrLotNo.searchSrcNo(this, cdsTranB.current());
				double total = cdsTranB.getDouble("Num_");
				while (dataSet.fetch()) {
					if (dataSet.getDouble("Num_") >= total) {
						bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"),
								cdsTranB.getString("PartCode_"), total, cdsTranB.getString("CWCode_"),
								dataSet.getString("TBNo_"));
						// If the sources together hold less than Num_, every source is saved in
						// full and the loop ends with part of the quantity unallocated.
						break;
					} else {
						bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"),
								cdsTranB.getString("PartCode_"), dataSet.getDouble("Num_"),
								cdsTranB.getString("CWCode_"), dataSet.getString("TBNo_"));
						// The remaining quantity is rounded with Utils.roundTo at scale -4 before
						// the next comparison.
						total = Utils.roundTo(total - dataSet.getDouble("Num_"), -4);
					}
				}
				// Quantities are summed per part in insertion order, e.g. two lines of the same
				// part with 3 and 4 give 7 for the lot check below.
				if (maps.containsKey(cdsTranB.getString("PartCode_"))) {
					maps.put(cdsTranB.getString("PartCode_"),
							maps.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
				} else
					maps.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
			}
		}

		// 更新批号编号状态
		for (String partCode : maps.keySet()) {
			// Lot status 1 is set only for parts whose accumulated quantity passes checkLotNo;
			// failing parts are left without any status change.
			if (bean.checkLotNo(this, tbNo, partCode, maps.get(partCode))) {
				bean.updateNum_Status(tbNo, partCode, 1);
			}
		}

		// The buffered stock entries for all lines are applied together here.
		um.execute();

        // An async cloud-warehouse confirmation sends the lines as a Finish message instead of
        // writing local stock.
        if (isCsmCW && isAsync) {
            RemoteSyncQueueData data = new RemoteSyncQueueData();
            DataSet dataIn = new DataSet().appendDataSet(cdsTranB);
            dataIn.head().setValue("TBDate_", cdsTranH.getFastDate("TBDate_"));
            data.setSrcTB(TBType.BR);
            data.setData(dataIn);
            data.setConsumerType(RemoteSyncQueueData.ConsumerType.Finish);
            QueueUpdatePartStock queue = Application.getBean(QueueUpdatePartStock.class);
            queue.appendToLocal(this, data);
        }

        // The header is marked confirmed with the recomputed total, and the same total is added to
        // the department amount.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.setValue("TOriAmount_", fOriAmount);
        this.UpdateAmount(cdsTranH.getString("DeptCode_"), fOriAmount);
		cdsTranH.post();

		// Same cross-month recalculation as in cancellation, queued with a confirmation subject.
		if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
			AsyncService svr = new AsyncService(this);
			svr.setSign(StockServices.SvrAutoTBCalStock.execute);
			svr.dataIn().head().setValue("TBNo_", tbNo);
			svr.setSubject("报损单跨月生效库存回算" + tbNo);
			svr.exec();
		}

        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(dataIn(), "TranBR", dsErp);

        String tempStr = String.format("%s 确认了草稿状态的报损单据 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * For one detail line, every linked partsecurity code must sit in the line's warehouse or
     * confirmation is rejected; matching codes get Status_ 3.
     */
    private void isCwCodeAndAddStatus1(MysqlQuery ds, MysqlQuery ds2, String cwCode, String brNo, String brIt, String descDesc,
                                       String tbDate, String deptCode, String remark) throws DataValidateException {
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BRNo_='%s' and BRIt_='%s'", this.getCorpNo(), brNo, brIt);
        ds.open();
        // 防伪表与进销存商品二者仓别保持一致
        while (ds.fetch()) {
            if (!cwCode.equals(ds.getString("CWCode_"))) {
                throw new DataValidateException(String.format("商品[%s]二者仓别不一致，不允许生效！", descDesc));
            }
            ds.edit();
            ds.setValue("Status_", 3);
            ds.post();
        }
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), brNo, brIt);
        ds2.open();
        // Scan records of the line take the document date, warehouse and department (as ObjCode_),
        // and are marked Final_; an empty remark leaves the stored Remark_ unchanged.
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", deptCode);
            if (!"".equals(remark)) {
                ds2.setValue("Remark_", remark);
            }
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    /**
     * Every detail line either has exactly Num_ scans in transecurity, or has none and belongs to
     * a part with no partsecurity codes at all; e.g. Num_ 3 with 2 scans is rejected.
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Num_,Desc_,Spec_,CWCode_ from %s", "TranC2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.open();
        MysqlQuery dsPart = new MysqlQuery(this);
        // Scans are counted per document line by grouping transecurity on TBNo_ and It_, so one
        // query covers all lines.
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();
        MysqlQuery ds = new MysqlQuery(this);
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            // locate positions the grouped set on this line's count when one exists.
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 报损数量 %s 已扫描数量 %s，二者不一致，不允许生效！",
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                // 该商品是否需要扫描
                if (this.existsScan(ds, partCode)) {
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 还未扫描，不允许生效！",
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    /**
     * Limits the query to one row because only the existence of a partsecurity record for the part
     * matters.
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity",
                this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException {
        // Voiding touches no stock books; it reads the document only to check its state and to
        // clean up scan and lot records.
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

        boolean isAsync = dataIn().head().getBoolean("isAsync");
        PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
        stopRun("您没有库存报损单作废权限，不允许作废！", !ps.isRecycle() && !isAsync);

        // A voided document cannot be voided again, and a confirmed one (Final_ true) must be
        // cancelled first.
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException("不可以重复作废单据！");

        if (cdsTranH.getBoolean("Final_"))
            throw new DataValidateException("您不可以直接作废已生效的单据！");

        // The header becomes voided with SyncStatus_ 0 before the security and lot cleanup runs.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // With the security menu enabled, all codes linked to this document are released, then
        // every scan record of each line is deleted.
        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            this.changePartSecurity(tbNo);
            MysqlQuery ds = new MysqlQuery(this);
            while (cdsTranB.fetch()) {
                // The empty code argument makes deleteTransecurity remove every scan record of the
                // line rather than a single code.
                this.deleteTransecurity(ds, tbNo, cdsTranB.getString("It_"), "");
            }
        }

        // 作废，删除批号编号
        LotNo_BR bean = Application.getBean(this, LotNo_BR.class);
        // Lot records created for this document are removed.
        bean.delete(this, tbNo);

        String tempStr = String.format("%s 作废了草稿状态的报损单据 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Clears BRNo_ and sets BRIt_ to 0 on every security code linked to the document, so those
     * codes can be scanned onto another document.
     */
    private void changePartSecurity(String brNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and BRNo_='%s'", this.getCorpNo(), brNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("BRNo_", "");
            ds.setValue("BRIt_", 0);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * ERP库存报损商品
     *
     * @throws ServiceExecuteException
     */
    public boolean getDetailData1() throws ServiceExecuteException {
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();
        String BENo = dataIn().head().getString("TBNo_");

        cdsTmp.add(
                "select TBDate_,TBNo_,DeptCode_,ManageNo_,Remark_,PayType_,AppUser_,TOriAmount_,WHCode_ from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "TranC2H", this.getCorpNo(), BENo);
        cdsTmp.open();

        // When no header is found, the output head stays empty, and the detail query still runs
        // with the same number.
        if (cdsTmp.eof() == false) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("TOriAmount_", cdsTmp.getDouble("TOriAmount_"));
            // AppUser_ in the output carries the user's display name, not the stored code.
            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
        }

        double TotalNum = 0;
        cdsTmp.clear();
        cdsTmp.add(
                "select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CostUP_,b.Num_,b.SpareNum_,b.OriUP_,b.OriAmount_,b.Remark_,b.CurStock_ from %s b where b.CorpNo_=N'%s' and b.TBNo_=N'%s' order by b.It_",
                "TranC2B", this.getCorpNo(), BENo);
        cdsTmp.open();
        while (cdsTmp.eof() == false) {
            cdsTranB.append();
            // Num_ is left out of the copy list because it is set just below, either as stored or
            // as 0 for the literal part code.
            cdsTranB.current().copyValues(cdsTmp.current(),
                    new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "SpareNum_", "OriUP_",
                            "OriAmount_", "Remark_", "CurStock_"});
            if ("{04}".equals(cdsTmp.getString("PartCode_")))
                cdsTranB.setValue("Num_", 0);
            else {
                cdsTranB.setValue("Num_", cdsTmp.getDouble("Num_"));
            }
            // For corps in CustomerList.CustomerGZJewelryList(), the printed price becomes CostUP_
            // and the amount is recomputed from it; e.g. Num_ 2 and CostUP_ 30 print OriAmount_
            // 60.
            if (CustomerList.CustomerGZJewelryList().contains(this.getCorpNo())) {
                cdsTranB.setValue("OriUP_", cdsTmp.getDouble("CostUP_"));
                cdsTranB.setValue("OriAmount_", cdsTmp.getDouble("Num_") * cdsTmp.getDouble("CostUP_"));
            }
            // TNum sums the stored Num_ of every line, including lines whose printed Num_ is 0.
            TotalNum += cdsTmp.getDouble("Num_");
            cdsTranB.post();
            cdsTmp.next();
        }
        cdsTranH.setValue("TNum", TotalNum);
        return true;
    }

    /**
     * 从销售退货单获取单据的信息
     *
     * @throws TBNoNotFindException
     */

    public boolean importFromAG() throws DataValidateException, TBNoNotFindException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty number stops the call, and a number with no header raises TBNoNotFindException
        // before the details are read.
        stopRun("调用错误，销售退货单号不允许为空", "".equals(tbNo));

        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB2H", this.getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 再读出单据的明细档
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.TBNo_", tbNo);
        f.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.Num_,b.SpareNum_,b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,");
        f.add("b.UPControl_,b.Remark_,b.Rate1_,b.Unit1_");
        f.add("from %s b", "TranB2B");
        MysqlQuery cdsTranB = f.open();
        dataOut().head().copyValues(cdsTranH.current());
        dataOut().appendDataSet(cdsTranB);
        // CurStock_ is filled per output row from the corp-wide stock total, whatever the
        // warehouse.
        while (dataOut().fetch()) {
            dataOut().setValue("CurStock_",
                    GetStockTotal.getStockNum(this, getCorpNo(), dataOut().getString("PartCode_")));
        }
        return true;
    }

    /**
     * 扫描防伪码，登记到报损单对应的单身：同一商品有多笔单身时，
     * 取第一笔扫描数量未达到报损数量的记录
     *
     * @throws DataValidateException
     */
    public boolean appendSecurityBR() throws DataValidateException {
        DataRow headIn = dataIn().head();
        stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        stopRun("报损单号不允许为空！", !headIn.hasValue("BRNo_"));

        String securityCode = headIn.getString("SecurityCode_");
        String brNo = headIn.getString("BRNo_");
        String brIt = headIn.getString("BRIt_");

		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s", "partsecurity");
		ds.add("where CorpNo_='%s'", this.getCorpNo());
		ds.add("and SecurityCode_='%s'", securityCode);
		ds.open();

		// The code must exist in this company and have Status_ 1; codes set to 3 by a confirmation
		// cannot be scanned again.
		stopRun("此防伪码不存在，不允许扫描！", ds.eof());
		// 需已入库
		stopRun("尚未入库，不允许扫描！", ds.getInt("Status_") != 1);

		MysqlQuery dsTran = new MysqlQuery(this);
		dsTran.add("select * from %s", "transecurity");
		dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
		dsTran.setMaximum(1);
		dsTran.open();
		// A code already present in any unconfirmed scan record (Final_=0) is rejected, so one
		// code is never pending on two documents.
		if (!dsTran.eof()) {
			throw new DataValidateException(String.format("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
		}

		// 判断该防伪码对应的商品是否在报损单中
		MysqlQuery dsBR = new MysqlQuery(this);
		dsBR.add("select * from %s", "TranC2B");
		dsBR.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), brNo, ds.getString("PartCode_"));
		dsBR.open();
		// The code's part must appear on at least one line of the target document.
		stopRun(String.format("该防伪码 %s 对应商品不在此报损单中！", securityCode), dsBR.eof());

		String it = dsBR.getString("It_");

		// 同种商品进行判断扫描数量是否一致
		if (dsBR.size() > 1) {
			while (dsBR.fetch()) {
				it = dsBR.getString("It_");
				MysqlQuery dsPart = new MysqlQuery(this);
				dsPart.add("select count(*) as ScanNum from %s", "transecurity");
				dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), brNo, it);
				dsPart.open();
				if (dsPart.getDouble("ScanNum") < dsBR.getDouble("Num_")) {
					break;
				}
			}
		}
		brIt = it;

		// The security code records its document and line so that cancel, void and delete can find
		// it later.
		ds.edit();
		ds.setValue("BRNo_", brNo);
		ds.setValue("BRIt_", brIt);
		ds.setValue("UpdateUser_", this.getUserCode());
		ds.setValue("UpdateDate_", new Datetime());
		ds.post();

		// 增加防伪码出入库记录
		addTransecurity(brNo, brIt, securityCode, ds.getString("PartCode_"));

		dataOut().head().setValue("BRIt_", brIt);
		return true;
	}

	/**
	 * Inserts a scan record only when none exists for this document line and code, so repeating
	 * the call adds no duplicate; date, department and type come from the document header.
	 */
	private void addTransecurity(String brNo, String brIt, String securityCode, String partCode) {
		String corpNo = this.getCorpNo();
		MysqlQuery dsH = new MysqlQuery(this);
		dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", corpNo, brNo);
		dsH.open();
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, brNo);
		ds.add("and It_=%s and SecurityCode_='%s'", brIt, securityCode);
		ds.setMaximum(1);
		ds.open();
		if (ds.eof()) {
			ds.append();
			ds.setValue("CorpNo_", corpNo);
			ds.setValue("TBDate_", dsH.getString("TBDate_"));
			ds.setValue("ObjCode_", dsH.getString("DeptCode_"));
			ds.setValue("TB_", dsH.getString("TB_"));
			ds.setValue("TBNo_", brNo);
			ds.setValue("It_", brIt);
			ds.setValue("PartCode_", partCode);
			ds.setValue("SecurityCode_", securityCode);
			ds.post();
		}
	}

	/**
	 * 删除报损单扫描的防伪码
	 *
	 * @throws DataValidateException
	 */
	public boolean deleteSecurityBR() throws DataValidateException {
		DataRow headIn = dataIn().head();
		stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));

		String securityCode = headIn.getString("SecurityCode_");
		MysqlQuery ds = new MysqlQuery(this);
		ds.add("select * from %s", "partsecurity");
		ds.add("where CorpNo_='%s'", this.getCorpNo());
		ds.add("and SecurityCode_='%s'", securityCode);
		ds.open();
		stopRun("退回失败，不存在此防伪码！", ds.eof());

		String brNo = ds.getString("BRNo_");
		stopRun("退回失败，请先扫描再进行退回操作！", "".equals(brNo));
		
		MysqlQuery dsBR = new MysqlQuery(this);
		dsBR.add("select Status_ from %s", "TranC2H");
		dsBR.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), brNo);
		dsBR.open();
		stopRun(String.format("报损单 %s 不存在，无法删除防伪码！", brNo), dsBR.eof());

		stopRun(String.format("报损单 %s 已生效，不允许删除防伪码！", brNo), dsBR.getInt("Status_") == 1);

		MysqlQuery ds2 = new MysqlQuery(this);
		// Only the scan record of this code on its linked line is deleted, then the code's link is
		// cleared so it can be scanned again.
		this.deleteTransecurity(ds2, brNo, ds.getString("BRIt_"), securityCode);
		ds.edit();
		ds.setValue("BRNo_", "");
		ds.setValue("BRIt_", 0);
		ds.setValue("UpdateUser_", this.getUserCode());
		ds.setValue("UpdateDate_", new Datetime());
		ds.post();
		return true;
	}

	/**
	 * Export data for one document: selected header columns plus DeptName, and every detail
	 * column, both opened read-only.
	 */
	public boolean getBatchExportData() throws TBNoNotFindException, DataValidateException {
		DataRow headIn = dataIn().head();
		String brNo = headIn.getString("TBNo_");
		if ("".equals(brNo)) {
			throw new DataValidateException("报损单号不允许为空!");
		}
		MysqlQuery dsh = new MysqlQuery(this);
		dsh.add("select TBDate_,TBNo_,DeptCode_,Remark_,Status_,UpdateDate_");
		dsh.add("from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), brNo);
		dsh.openReadonly();
		if (dsh.eof()) {
			throw new TBNoNotFindException(brNo);
		}
		dataOut().head().copyValues(dsh.current());
		BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
		String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsh.getString("DeptCode_"));
		dataOut().head().setValue("DeptName", deptName);
		MysqlQuery dsb = new MysqlQuery(this);
		dsb.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", this.getCorpNo(), brNo);
		dsb.openReadonly();
		dataOut().appendDataSet(dsb);
		return true;
	}

	/**
	 * Deletes scan records of one document line; an empty securityCode removes all of the line's
	 * records, otherwise only the matching code.
	 */
	private void deleteTransecurity(MysqlQuery ds, String tbNo, String it, String securityCode) {
		ds.clear();
		ds.add("select * from %s", "transecurity");
		ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
		if (!"".equals(securityCode)) {
			ds.add("and SecurityCode_='%s'", securityCode);
		}
		ds.open();
		while (ds.fetch()) {
			ds.delete();
		}
	}

    /**
     * For each input row, CurStock_ is overwritten on every detail line of the document with that
     * part code; if a part appears twice in the input, the later value wins.
     */
    public DataSet updateCurStock(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("TBNo_");
        stopRun("单据编号不允许为空！", Utils.isEmpty(tbNo));

        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            stopRun("需更新库存的商品料号不允许为空！", Utils.isEmpty(partCode));
            double curStock = dataIn.getDouble("CurStock_");
            ds.clear();
            ds.add("select * from %s", "TranC2B");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
            ds.open();
            while (ds.fetch()) {
                ds.edit();
                ds.setValue("CurStock_", curStock);
                ds.post();
            }
        }
        // The result carries no rows; its state 1 is the only signal returned.
        return new DataSet().setState(1);
    }
}
