/*
 * Handles the stock disassembly and assembly voucher, type AL, kept as a header row in TranD2H and
 * body lines in TranD2B. In each line, Type_ true means goods come into the target warehouse
 * WHCode1_, and false means goods leave the source warehouse WHCode0_. Save writes drafts.
 * update_status moves a voucher to draft, confirmed or voided inside one transaction, posting to
 * or reversing the stock books and then queuing accounting and cost work. Most status and printing
 * paths first load the header and body through OpenTranDetail, then edit those two queries in
 * place. Other methods handle anti-counterfeit codes (partsecurity and transecurity), lot numbers,
 * copying, printing and building a loss voucher (BR). Static helpers build or reverse vouchers for
 * work reports.
 */
package site.obvoro.stock.al;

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
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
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
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.LocalDefaultWHIn;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.ErrorListException;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.finance.accounting.entity.AcSourceDataEntity;
import site.obvoro.common.finance.accounting.transfer.ITransferAcc;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.TWHControl;
import site.obvoro.common.stock.lotNo.ILotNoImpl;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.common.u9.SearchU9Impl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AL;

/**
 * Every public boolean method reads its request from dataIn() and writes its answer to dataOut().
 * Because of the prototype scope, each Application.getBean call in AppendTranAL and DeleteAL gets
 * its own instance, not a shared one.
 */
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-04-22")
public class TAppTranAL extends CustomService {

    /**
     * Loads one voucher for editing. TBNo_ is required. OpenTranDetail throws TBNoNotFindException
     * when no header row exists for this corp.
     */
    public boolean download() throws TBNoNotFindException, DataValidateException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }
        // 读出单据内容
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // The output head receives every header column, and the display names added below sit
        // beside the codes.
        dataOut().head().copyValues(cdsTranH.current());
        // A batch cache of departments serves the lookup, which reads the name through getName_
        // for the header's DeptCode_.
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName", deptName);// 部门名称

        // 制单人员名称
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        // 更新人员
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        // 获取拆装单信息
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Searches AL vouchers of the current corp. Every filter that narrows the search adds one to
     * total, so a request with no such filter is capped.
     */
    public boolean findDownload() {
        DataRow headIn = dataIn().head();

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TB_", TBType.AL.name());
        // Counts the narrowing filters. SearchText_ and the hide-history filter add a condition
        // but never raise this count.
        int total = 0;
        // 部门
        if (headIn.hasValue("DeptCode_")) {
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
            total++;
        }
        // 单号
        if (headIn.hasValue("TBNo_")) {
            f.byField("TBNo_", headIn.getString("TBNo_"));
            total++;
        }
        // 起始仓
        if (headIn.hasValue("WHCode0_")) {
            f.byField("WHCode0_", headIn.getString("WHCode0_"));
            total++;
        }
        // 目标仓
        if (headIn.hasValue("WHCode1_")) {
            f.byField("WHCode1_", headIn.getString("WHCode1_"));
            total++;
        }
        // 制单人
        if (headIn.hasValue("AppUser_")) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
            total++;
        }
        // 更新人
        if (headIn.hasValue("UpdateUser_")) {
            f.byField("UpdateUser_", headIn.getString("UpdateUser_"));
            total++;
        }
        // 单据状态
        if (headIn.hasValue("Status_")) {
            // A Status_ of -2 means draft or confirmed (Status_ > -1), which leaves out voided
            // vouchers. That choice is not counted, so it alone still triggers the 100-row cap.
            if (headIn.getInt("Status_") != -2) {
                f.byField("Status_", headIn.getInt("Status_"));
                total++;
            } else {
                f.byParam("Status_>-1");
            }
        }
        // 单据日期
        if (headIn.hasValue("TBDate_From")) {
            // Only TBDate_From is checked for presence. TBDate_To is read as the upper bound in
            // either case.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
            total++;
        }
        // 是否隐藏历史数据
        Variant aDay = new Variant();
        // HideHistory fills aDay with a day count. For example, 30 limits results to vouchers
        // dated no earlier than today minus 30 days.
        if (HideHistory.isHideHistoryData(this, aDay)) {
            f.byParam(String.format("(TBDate_>='%s')",
                    new FastDate().inc(Datetime.DateType.Day, -aDay.getInt()).toString()));
        }
        // 备注或管理编号模糊查询
        if (headIn.hasValue("SearchText_")) {
            // Does a fuzzy match of one text against both Remark_ and ManageNo_.
            f.byLink(new String[] { "Remark_", "ManageNo_" }, headIn.getString("SearchText_"));
        }
        // 最大笔数
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        // For example, a request holding only SearchText_ leaves total at 0, so at most 100 rows
        // come back and a notice is added to the head.
        if (total == 0) {
            f.setMaximum(100);
            dataOut().head().setValue("message", "您没有输入任何查询条件，为保障系统性能，只显示前100笔");
        }

        // The table name is passed through %s. Sorting is by voucher number and then date.
        f.add("select * from %s", "TranD2H");
        // 排序方式
        f.setOrderText("order by TBNo_,TBDate_");

        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);

        // 缓存
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // Adds the creator name, updater name and department name to each row returned.
        while (dataOut().fetch()) {
            String updateUser = dataOut().getString("UpdateUser_");
            String appUser = dataOut().getString("AppUser_");
            dataOut().setValue("UpdateName", UserList.getName(updateUser));
            dataOut().setValue("AppName", UserList.getName(appUser));
            // 部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName", deptName);
        }

        return true;
    }

    // 加载单据
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo) throws TBNoNotFindException {
        // Strict load. A voucher number with no header row raises TBNoNotFindException.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo, false);
    }

    // 加载一张单据，此单据可能不存在你也可以打开它并且插入
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo, boolean AllowEof)
            throws TBNoNotFindException {
        // TranD2H
        cdsTranH.clear();
        // Clears and reloads both queries so they can be reused, first the header and then the
        // body lines for the same number. With AllowEof true, a missing header leaves cdsTranH
        // empty so the caller can append a new voucher. The body is queried either way.
        cdsTranH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'", "TranD2H", getCorpNo(), ATBNo);
        cdsTranH.open();
        if (!AllowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(ATBNo);
        }
        // TranD2B
        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "TranD2B", getCorpNo(), ATBNo);
        cdsTranB.open();
    }

    // 保存单据
    public boolean Save() throws TBNoNotFindException, DataValidateException {
        // Everything below runs in one transaction. Each early return or exception leaves before
        // tx.commit(), so no commit is made.
        try (Transaction tx = new Transaction(this)) {
            boolean syncErp = EnableSyncERP.isOn(this);
            // When SyncERPToVine is present, the request comes from the reverse sync, so the
            // EnableSyncERP block is skipped.
            if (this.dataIn().head().exists("SyncERPToVine")) {
                // 反向同步跳过ERP同步判断
                syncErp = false;
            }
            if (syncErp) {
                return this.fail("您已启动与ERP软件同步，不能再执行此操作！");
            }

            DataRow headIn = this.dataIn().head();
            // 不允许保存已生效的数据
            if (headIn.getBoolean("Final_")) {
                // A request already flagged Final_ is refused. Confirmed vouchers are changed only
                // through update_status.
                return this.fail("调用错误，不能保存已生效的数据！");
            }
            // 部门，判断输入的部门名称是否存在
            EntityQuery.findOne(this, DeptEntity.class, headIn.getString("DeptCode_"))
                    .orElseThrow(() -> new DataValidateException("部门名称不存在，请检查您的输入或退出系统再试一次！"));
            // 判断是否存在下级公司
            String corpCode = ObvoroCommon.getBelongCorpCode(this);
            String tbNo = headIn.getString("TBNo_");
            // A number is generated only when TBNo_ is empty. An empty belong-corp code uses the
            // default AL sequence; otherwise the sequence is built for that subordinate corp code.
            if ("".equals(tbNo)) {
                if ("".equals(corpCode)) {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AL);
                } else {
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AL, corpCode);
                }
            }

            // 加载单据
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);

            // Confirmed vouchers (Status_ 1) cannot be saved again. Drafts and voided vouchers get
            // past this check.
            if (!cdsTranH.eof() && (cdsTranH.getInt("Status_") == 1)) {
                return this.fail("已确认的单据不可以进行修改保存！");
            }

            // 如果为新单，则新增单头
            if (cdsTranH.eof()) {
                // ID_, CorpNo_, AppUser_, AppDate_, UpdateKey_ and CostCorpNo_ are set only when
                // the voucher is created. Editing an existing voucher keeps them.
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("CorpNo_", getCorpNo());
                cdsTranH.setValue("TB_", TBType.AL.name());
                cdsTranH.setValue("TBNo_", tbNo);
                cdsTranH.setValue("AppUser_", getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("UpdateKey_", Utils.newGuid()); // 用于锁定单据的临时编号
                cdsTranH.setValue("CostCorpNo_", corpCode);
            } else {
                cdsTranH.edit();
            }

            cdsTranH.setValue("TBDate_", headIn.getFastDate("TBDate_")); // 单据日期
            cdsTranH.setValue("DeptCode_", headIn.getString("DeptCode_")); // 部门
            cdsTranH.setValue("SalesCode_", headIn.getString("SalesCode_")); // 业务员
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_")); // 管理编号
            cdsTranH.setValue("WHCode0_", headIn.getString("WHCode0_")); // 起始仓
            cdsTranH.setValue("WHCode1_", headIn.getString("WHCode1_")); // 目标仓
            cdsTranH.setValue("Remark_", headIn.getString("Remark_")); // 备注
            cdsTranH.setValue("Status_", headIn.getInt("Status_")); // 状态
            cdsTranH.setValue("Final_", headIn.getBoolean("Final_")); // 状态
            cdsTranH.setValue("UpdateUser_", getUserCode()); // 最后更新的人员
            cdsTranH.setValue("UpdateDate_", new Datetime()); // 最后更新的日期

            // In whcNone mode, both warehouses are forced to the placeholder code 仓库, whatever the
            // input said.
            TWHControl whs = TWHControl.getWHControl(this);
            if (whs.equals(TWHControl.whcNone)) {
                cdsTranH.setValue("WHCode0_", "仓库");
                cdsTranH.setValue("WHCode1_", "仓库");
            }

            // The header is posted before the warehouse check. A failure there returns before the
            // commit.
            cdsTranH.post();
            // 判断起始仓与目标仓不能为空
            String WHCode0 = cdsTranH.getString("WHCode0_");
            String WHCode1 = cdsTranH.getString("WHCode1_");
            // Either warehouse being empty fails the save. When whcNone is not set, this happens
            // if the input left WHCode0_ or WHCode1_ blank.
            if ((WHCode0.length() == 0) || (WHCode1.length() == 0)) {
                return this.fail("仓别不允许为空");
            }
            // 删除前端已不存在的单身记录
            DataSet dataIn = this.dataIn();
            // Body lines are matched to input rows by It_. Each stored line whose It_ does not
            // appear in the input is deleted.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.delete();
                }
            }
            // 防止单身误操作记录超过500笔数
            DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
            // The 500-line limit is checked against the input row count, after the deletions and
            // before any line is written.
            dataIn.first();
            while (dataIn.fetch()) {
                // A non-empty Num_ that is not numeric stops the whole save.
                DataValidateException.stopRun("【商品数量】只能传数值", !Utils.isEmpty(dataIn.getString("Num_")) && Utils.isNotNumeric(dataIn.getString("Num_")));

                int it = dataIn.getInt("It_");
                // An input It_ that matches a stored line edits that line; otherwise a new line is
                // appended with corp, voucher number and a fresh UpdateKey_. It_ is then
                // overwritten with the line's current position (recNo), so the lines are
                // renumbered on every save.
                if (cdsTranB.locate("It_", it)) {
                    cdsTranB.edit();
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid()); // 用于锁定单据的临时编号
                }
                // it_为自动编号，Type_为true表示入库状态
                cdsTranB.setValue("It_", cdsTranB.recNo()); // 系统自动加行号
                cdsTranB.setValue("Type_", dataIn.getBoolean("Type_")); // 入库状态
                cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_")); // 拆装商品
                cdsTranB.setValue("Desc_", dataIn.getString("Desc_")); // 商品名称
                cdsTranB.setValue("Spec_", dataIn.getString("Spec_")); // 商品规格
                cdsTranB.setValue("Unit_", dataIn.getString("Unit_")); // 单位
                cdsTranB.setValue("CurStock_", dataIn.getDouble("CurStock_")); // 当前库存
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_")); // 备注
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_")); // 数量
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_")); // 原币单价
                cdsTranB.setValue("OriAmount_", dataIn.getDouble("OriAmount_")); // 金额
                // 是否已生效，主要用于控制是否需要回退库存，在生效时此字段标为true，在作废时如果此字段不为true则不在库存账中回退
                /// 这样可以防止在新增单时，作废此单，导致将无关的库存账回退的问题
                cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                cdsTranB.post();
            }
            // Returns the saved header and body, including a newly generated TBNo_.
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        return true;
    }

    // --------------------------------------------------------------------------
    // 更新状态为草稿时调用
    // --------------------------------------------------------------------------
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // Reverts a confirmed voucher to draft. In order, it checks cancel permission, accounting
        // transfer, the work-report link, the period lock, the SearchU8Impl plugin and the current
        // status. It then reverses every stock posting made at confirmation and clears the Final_
        // flags.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // 判断是否有撤销的权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.al");
        // Needs the cancel right on the stock.tran.al permission.
        DataValidateException.stopRun("您没有商品拆装单撤销权限，不允许撤销！", !ps.isCancel());

        // getBean may return null when no accounting transfer is registered for AL; then the
        // transfer check is skipped.
        ITransferAcc accBean = ITransferAcc.getBean(TBType.AL);
        if (accBean != null && accBean.isToAcc(this, tbNo)) {
            throw new DataValidateException("此单已抛转至财务不允许撤销！");
        }
        // 制造部拆装单撤销选择限制
        String manageNo = cdsTranH.getString("ManageNo_");
        // A ManageNo_ starting with the OP type name links the voucher to a work report. Reverting
        // is blocked only while ExistsOPToAL finds that work report confirmed.
        if (!Utils.isEmpty(manageNo) && manageNo.startsWith(TBType.OP.name())) {
            String msg = String.format("此单据由报工单自动生成，不允许直接撤销拆装单，如有需要请撤销对应的报工单 %s ",
                    manageNo);
            DataValidateException.stopRun(msg, ExistsOPToAL(manageNo));
        }

        // Checks that the voucher's month, formatted as yyyyMM, is not closed for business.
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 若U8启用拆装单作废拦截
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        // The SearchU8Impl plugin is consulted only when it is installed, with the otherin and
        // otherout document kinds.
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("otherin", "otherout"));
        }

        // 判断是否已是草稿
        if (cdsTranH.getInt("Status_") == 0) {
            // Only a confirmed voucher may be reverted. Draft (0) and voided (-1) are both refused
            // here.
            throw new DataValidateException("不可以重复撤消单据！");
        }
        // 判断是否已经作废
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        // 指定帐套中由调拨单生成的拆装单不允许手动撤销
        if (("212011".equals(this.getCorpNo()) || "212016".equals(this.getCorpNo()))
                && !this.dataIn().head().hasValue("AutoCancel")) {
            // For the two listed corps, a voucher whose ManageNo_ starts with the AH type name can
            // be reverted only when AutoCancel is present in the request.
            if (cdsTranH.getString("ManageNo_").startsWith(TBType.AH.name())) {
                throw new DataValidateException("该拆装单是由调拨单生成，不允许手动撤销，请撤销调拨单！");
            }

        }

        // 是否启用防伪码功能
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // 需要删除的扫描信息
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        // The two security queries are created only when the FrmPartSecurity menu is on, and
        // isCwCodeAndAddStatus0 is called only under the same flag, so it never gets null.
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
        }

        // Postings are gathered in the UpdateManager for the voucher's month and applied to the
        // total and detail stock books together at um.execute().
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_AL bean = Application.getBean(this, LotNo_AL.class);
        Set<String> items = new HashSet<>();
        // 将单身中的商品相关信息在库存账中回退
        cdsTranB.first();
        // Each line's Final_ is cleared first. Then a reversing stock entry with the opposite sign
        // of the confirmation is added.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            double num;
            double oriUP = cdsTranB.getDouble("OriUP_");
            String cwCode;
            // Example: an in line with Num_ 5 posts -5 to WHCode1_, and an out line with Num_ 5
            // posts +5 back to WHCode0_. For in lines under lot control, the lot status is reset
            // line by line with -1.
            if (cdsTranB.getBoolean("Type_")) {
                // 原始状态为入，撤消时则回退出，所以要变负
                num = -cdsTranB.getDouble("Num_");
                cwCode = cdsTranH.getString("WHCode1_");
                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    bean.updateNum_Status(tbNo, cdsTranB.getString("LotNo_"), cdsTranB.getString("PartCode_"),
                            cdsTranB.getDouble("Num_"), -1);
                }
            } else {
                // 原始状态为出，撤消时则回退入
                num = cdsTranB.getDouble("Num_");
                cwCode = cdsTranH.getString("WHCode0_");
                // For out lines under lot control, only the part code is collected. The set gives
                // each part a single lot reset after the loop.
                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    items.add(cdsTranB.getString("PartCode_"));
                }
            }
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cwCode);
            stockData.setStock(num);
            // The amount follows the signed quantity. For example, -5 at OriUP_ 2.0 gives -10.
            stockData.setAlNum(num).setAlAmount(num * oriUP);
            // 库存历史记录添加
            stockLog.append(this
                    , cdsTranH.getString("TBNo_")
                    , cdsTranH.getFastDate("TBDate_")
                    , cdsTranB.getString("PartCode_")
                    , cwCode
                    , num
                    , 0);
            // 判断是否将防伪码的状态回退
            if (isMenusSecurity) {
                // Turns the line's anti-counterfeit codes back and unmarks its scan records, using
                // the line's direction.
                isCwCodeAndAddStatus0(cdsTmp1, cdsTmp2, tbNo, cdsTranB.getString("It_"),
                        cdsTranB.getBoolean("Type_"));
            }
        }
        // One lot status reset per distinct outbound part, whatever the number of lines it
        // appeared on.
        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }
        // Applies all reversing postings at once, before the header status changes.
        um.execute();
        cdsTranB.first();
        // 更新主表状态
        cdsTranH.edit();
        // The header goes back to draft with Final_ cleared, and SyncStatus_ is reset to 0.
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 是否跨月
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // A negative month difference between the voucher date and today marks a voucher from
            // an earlier month. Stock for it is recalculated by an asynchronous job.
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("拆装单跨月撤销库存回算" + tbNo);
            svr.exec();
        }

        // 记录历史日志
        String tempStr = String.format("%s 撤消了已生效的拆装单据 %s", this.getSession().getUserName(), tbNo);
        // Writes a one-year history log entry naming the user and the voucher.
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * 撤销时回退防伪码及扫描记录的状态
     *
     * @param ds    防伪码数据集
     * @param ds2   扫描记录数据集
     * @param alNo  拆装单号
     * @param alIt  拆装单项次
     * @param type  true：入库，false：出库
     */
    private void isCwCodeAndAddStatus0(MysqlQuery ds, MysqlQuery ds2, String alNo, String alIt, boolean type) {
        // Reverts the codes linked to one line, found by ALNo_ and ALIt_. Status_ goes to 0 for an
        // in line and to 1 for an out line, matching the states before confirmation, which set 1
        // and 2. The line stays linked.
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and ALNo_='%s' and ALIt_='%s'", this.getCorpNo(), alNo, alIt);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("Status_", type ? 0 : 1); // 入
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        // scan
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), alNo, alIt);
        ds2.open();
        // The scan records of the line stay in place and are only set back to not final.
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("Final_", false);
            ds2.post();
        }
    }

    // --------------------------------------------------------------------------
    // 生效调用
    // --------------------------------------------------------------------------
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // Confirms a draft. It checks permission, that the month is not after the current one,
        // that there is at least one out line and one in line, scan counts, the period lock and
        // the current status. It then posts every line to the stock books, registers lots and
        // marks the header and lines final.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        // 判断是否有生效的权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.al");
        DataValidateException.stopRun("您没有商品拆装单生效权限，不允许生效！", !ps.isFinish());

        //判断单据日期不能大于当前月(单据月份是>当前月份--不允许生效)
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            // The check compares month starts, so any day of the current month passes and any date
            // in a later month is refused.
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }
        //查询单身
        boolean outStock = false;
        boolean inStock = false;
        cdsTranB.first();
        // Scans all lines to see whether both directions exist. An empty body fails the first of
        // the two checks.
        while (cdsTranB.fetch()) {
            if (cdsTranB.getBoolean("Type_")) {
                inStock = true; //入
            } else {
                outStock = true; //出
            }
        }
        //判断单身内数据是否为空
        DataValidateException.stopRun("没有出库资料，不允许生效！", !outStock);
        DataValidateException.stopRun("没有入库资料，不允许生效！", !inStock);

        // 防伪码
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        // 需要更新的扫描信息
        MysqlQuery cdsTmp1 = null, cdsTmp2 = null;
        // With security codes enabled, each line's scan count must match its quantity before
        // anything is written.
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // 校验拆装数量与扫描数量是否一致
            validatePartSecurity(tbNo);
        }
        TWHControl whs = TWHControl.getWHControl(this);

        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 判断是否重复生效
        if (cdsTranH.getInt("Status_") == 1) {
            // Repeated confirmation is refused, and so is confirming a voided voucher.
            throw new DataValidateException("不可以重复确认单据！");
        }
        // 判断是否已经作废
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }
        // 更新主表状态
        cdsTranH.edit();
        // 如果要求将拆装生效时间点更新为最后生效时间
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            // With UpdateTBDateToEffectiveDate on, the voucher date becomes today. This happens
            // before the book month is taken, so postings go to today's month.
            cdsTranH.setValue("TBDate_", new FastDate());
        }
        if (whs.equals(TWHControl.whcNone)) {
            cdsTranH.setValue("WHCode0_", "仓库");
            cdsTranH.setValue("WHCode1_", "仓库");
        }

        // The header is posted before the warehouse check, and an empty warehouse then throws.
        cdsTranH.post();
        // 判断起始仓与目标仓不能为空
        String WHCode0 = cdsTranH.getString("WHCode0_");
        String WHCode1 = cdsTranH.getString("WHCode1_");
        if ((WHCode0.length() == 0) || (WHCode1.length() == 0)) {
            throw new DataValidateException("仓别不允许为空");
        }
        // 将单身中的商品相关信息在库存账中登帐
        UpdateManager um = new UpdateManager(this);
        // Postings are gathered for the voucher's month, possibly the date just reset, and applied
        // together at um.execute().
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_AL bean = Application.getBean(this, LotNo_AL.class);
        // Gathers the total outbound quantity of each lot-controlled part. The map keeps the order
        // in which parts were first seen.
        Map<String, Double> items = new LinkedHashMap<>();
        // 将单身中的商品相关信息在库存账中登帐
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            double num;
            String cwCode;
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true); // 生效
            // Each line is marked final and its amount is recomputed from price and quantity. For
            // example, OriUP_ 2.5 and Num_ 4 give 10.
            cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_")); // 原币金额
            cdsTranB.post();
            double oriUP = cdsTranB.getDouble("OriUP_");
            // 如果状态为入，则需要增加库存帐
            if (cdsTranB.getBoolean("Type_")) {
                // In lines add stock to WHCode1_. Under lot control a line must carry LotNo_, and
                // its lot is saved with the quantity and target warehouse.
                num = cdsTranB.getDouble("Num_");
                cwCode = cdsTranH.getString("WHCode1_");
                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    if (Utils.isEmpty(cdsTranB.getString("LotNo_"))) {
                        throw new DataValidateException(String.format("商品 %s,%s 已启用批号管理，批号不允许为空！",
                                cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    } else {
                        bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"),
                                cdsTranB.getString("PartCode_"), num, cwCode, "");
                    }
                }
            } else {
                // 出库扣减库存，按料号汇总批号出库数量
                num = -cdsTranB.getDouble("Num_");
                // Out lines deduct from WHCode0_. For example, Num_ 3 posts -3.
                cwCode = cdsTranH.getString("WHCode0_");
                if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                    // Example: two out lines of the same part with 2 and 3 give one entry of 5 for
                    // that part.
                    if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                        items.put(cdsTranB.getString("PartCode_"),
                                items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                    } else {
                        items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                    }
                }
            }
            StockData stockData = um.add(new StockData());
            stockData.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData.setPartCode(cdsTranB.getString("PartCode_"));
            stockData.setCwCode(cwCode);
            stockData.setStock(num);
            // The amount uses the signed quantity, so out lines carry negative amounts.
            stockData.setAlNum(num).setAlAmount(num * oriUP);
            // 库存历史记录添加
            stockLog.append(this
                    , cdsTranH.getString("TBNo_")
                    , cdsTranH.getFastDate("TBDate_")
                    , cdsTranB.getString("PartCode_")
                    , cwCode
                    , num
                    , 1);

            // The target and source warehouses are both passed; the callee picks one from Type_.
            if (isMenusSecurity) {
                // 添加记录
                isCwCodeAndAddStatus1(cdsTmp1, cdsTmp2, cdsTranH.getString("WHCode1_"), cdsTranH.getString("WHCode0_"),
                        tbNo, cdsTranB.getString("It_"),
                        String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                        cdsTranH.getString("TBDate_"),
                        cdsTranB.getBoolean("Type_"), cdsTranH.getString("DeptCode_"), cdsTranB.getString("Remark_"));
            }
        }

        // A part's lot status is set to 1 only when checkLotNo accepts its total outbound
        // quantity.
        for (String partCode : items.keySet()) {
            if (bean.checkLotNo(this, tbNo, partCode, items.get(partCode))) {
                bean.updateNum_Status(tbNo, partCode, 1);
            }
        }
        // All postings are applied, and only then is the header marked confirmed.
        um.execute();
        cdsTranB.first();
        // 更新主表状态

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 是否跨月
        if (cdsTranH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            // A voucher in a month before the current one also starts the asynchronous stock
            // recalculation, the same way as on revert.
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("拆装单跨月生效库存回算" + tbNo);
            svr.exec();
        }
        // 记录历史日志
        String tempStr = String.format("%s 确认了草稿状态的拆装单据 %s", this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 生效时更新防伪码及扫描记录
     *
     * @param ds       防伪码数据集
     * @param ds2      扫描记录数据集
     * @param whCode1  目标仓
     * @param whCode0  起始仓
     * @param tbNo     拆装单号
     * @param it       拆装单项次
     * @param descSpec 商品名称 + 规格
     * @param tbDate   拆装日期
     * @param type     true：入库，false：出库
     * @param deptCode 部门
     * @param remark   备注
     * @throws DataValidateException
     */
    private void isCwCodeAndAddStatus1(MysqlQuery ds, MysqlQuery ds2, String whCode1, String whCode0, String tbNo, String it, String descSpec, String tbDate, boolean type, String deptCode, String remark)
            throws DataValidateException {
        // In lines use the target warehouse and out lines use the source warehouse. For an out
        // line, each linked code must already sit in the source warehouse or confirmation stops.
        // Codes become Status_ 1 for in and 2 for out, and in codes take the target warehouse.
        String cwCode = type ? whCode1 : whCode0;
        // 出库校验
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and ALNo_='%s' and ALIt_='%s'", this.getCorpNo(), tbNo, it);
        ds.open();
        while (ds.fetch()) {
            if (!type && !cwCode.equals(ds.getString("CWCode_"))) {
                throw new DataValidateException(String.format("商品[%s]二者仓别不一致，不允许生效！", descSpec));
            }
            ds.edit();
            ds.setValue("Status_", type ? 1 : 2); // 入
            if (type) {
                ds.setValue("CWCode_", cwCode);
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        // scan
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), tbNo, it);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", cwCode);
            ds2.setValue("ObjCode_", deptCode);
            // The scan records take the voucher date, the warehouse and the department as
            // ObjCode_. The line remark replaces theirs only when it is not empty.
            if (!"".equals(remark)) {
                ds2.setValue("Remark_", remark);
            }
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    /**
     * 校验拆装数量与扫描数量一致
     *
     * @param tbNo 拆装单号
     * @throws DataValidateException
     */
    private void validatePartSecurity(String tbNo) throws DataValidateException {
        // Checks each body line against its scan count. A line with scans must have a count equal
        // to its quantity. A line without scans is allowed only if the part has no
        // anti-counterfeit code for this corp at all.
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select TBNo_,It_,PartCode_,Num_,Desc_,Spec_ from %s", "TranD2B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.open();

        MysqlQuery dsPart = new MysqlQuery(this);
        // Counts scan records for each voucher line.
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();
        // 查询是否存在扫描
        MysqlQuery ds = new MysqlQuery(this);
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            // Finds the count by voucher number and line number.
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                // The quantity is read as an int before comparing it with the row count.
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum) {
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 拆装数量 %s 已扫描数量 %s，二者不一致，不允许生效！",
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
                }
            } else {
                // 此项次未扫描，但该商品已有防伪码时不允许生效
                if (existsScan(ds, partCode)) {
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 还未扫描，不允许生效！",
                            tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
                }
            }
        }
    }

    /**
     * 判断商品是否存在防伪码
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        // Reuses the given query and reads at most one row. Any partsecurity row for the part
        // returns true.
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity",
                this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    // --------------------------------------------------------------------------
    // 作废调用
    // --------------------------------------------------------------------------
    /**
     * @param cdsTranH 单头的数据集
     * @param cdsTranB 单身的数据集
     * @param ATBNo    需要作废的单号
     * @return 是否成功
     * @throws TBNoNotFindException  异常
     * @throws DataValidateException 异常
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException {
        // Voids a draft. Voided and confirmed vouchers are refused, so a confirmed one must be
        // reverted first. The header Final_ is left as is. Linked codes are released, the line
        // scans are deleted and the voucher's lots are removed.
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);

        // 判断是否有作废的权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.al");
        DataValidateException.stopRun("您没有商品拆装单作废权限，不允许作废！", !ps.isRecycle());

        // 判断是否已经作废
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        // 判断是否为已生效单据
        if (cdsTranH.getBoolean("Final_")) {
            // This check reads the header's Final_, not its Status_.
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        // 更新主表状态
        cdsTranH.edit();
        // Only the status, sync flag and update stamp change. The body lines are kept.
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            MysqlQuery ds = new MysqlQuery(this);
            // For each line, the linked codes are released and then all of the line's scan records
            // are removed; the empty code means every code.
            while (cdsTranB.fetch()) {
                changePartSecurity(ATBNo, cdsTranB.getString("It_"), cdsTranB.getBoolean("Type_"));
                deleteTransecurity(ds, ATBNo, cdsTranB.getString("It_"), "");
            }
        }
        // 删除批号
        Application.getBean(this, LotNo_AL.class).delete(this, ATBNo);
        // 记录历史日志
        String tempStr = String.format("%s 作废了草稿状态的拆装单据 %s", this.getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);

        return true;
    }

    /**
     * 防伪码修改
     *
     * @param alNo 拆装单号
     * @param alIt 拆装单项次
     * @param type true：入库，false：出库
     */
    private void changePartSecurity(String alNo, String alIt, boolean type) {
        // Releases codes from an AL line. In lines also clear the bound part and warehouse, since
        // the inbound scan bound them. The code's Status_ is left unchanged.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and ALNo_='%s' and ALIt_='%s'", this.getCorpNo(), alNo, alIt);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("ALNo_", "");
            ds.setValue("ALIt_", 0);
            ds.setValue("ALType_", "");
            if (type) {
                ds.setValue("PartCode_", "");
                ds.setValue("CWCode_", "");
            }
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    // --------------------------------------------------------------------------
    // 提供维护界面调用
    // --------------------------------------------------------------------------
    public boolean append() throws TBNoNotFindException, DataValidateException {
        // Repeats the ERP sync check that Save also does, but throws instead of returning fail.
        boolean syncErp = EnableSyncERP.isOn(this);
        if (this.dataIn().head().exists("SyncERPToVine")) {
            // 反向同步跳过ERP同步判断
            syncErp = false;
        }
        if (syncErp) {
            throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
        }
        return Save();
    }

    /**
     * Same path as append. Save decides between insert and edit from TBNo_.
     */
    public boolean modify() throws TBNoNotFindException, DataValidateException {
        boolean syncErp = EnableSyncERP.isOn(this);
        if (this.dataIn().head().exists("SyncERPToVine")) {
            // 反向同步跳过ERP同步判断
            syncErp = false;
        }
        if (syncErp) {
            throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
        }
        return Save();
    }

    /**
     * Changes a voucher's status: -1 voids, 0 reverts to draft, 1 confirms. The status work runs
     * in one transaction. The SearchU9Impl sync, the accounting queue and the cost queue follow
     * only after a successful commit.
     */
    public boolean update_status() throws ServiceException, DataException {
        int status = this.dataIn().head().getInt("Status_");
        String tbNo = this.dataIn().head().getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        boolean result = false;
        // The three UpdateStatus methods shown return true or throw, so reaching the commit means
        // the change went through.
        try (Transaction tx = new Transaction(this)) {
            boolean syncErp = EnableSyncERP.isOn(this);
            if (this.dataIn().head().exists("SyncERPToVine")) {
                // 反向同步跳过ERP同步判断
                syncErp = false;
            }
            if (syncErp) {
                throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
            }
            // Any other status throws here, so later code only ever sees -1, 0 or 1.
            switch (status) {
                // 状态为作废时调用
                case -1:
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                // 状态为草稿时调用
                case 0:
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                // 状态为已确认时调用
                case 1:
                    result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            if (result) {
                tx.commit();
            }
        }

        // The post-commit work reads cdsTranH, which still holds the header as the status method
        // left it.
        if (result) {
            // 若启用U9，同步单据状态
            Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9(this, tbNo, status);
            }

            // Maps the status onto the accounting state: void, draft or effective.
            AcSourceDataEntity.TbStateEnum state = switch (status) {
                case -1 -> AcSourceDataEntity.TbStateEnum.作废;
                case 0 -> AcSourceDataEntity.TbStateEnum.草稿;
                case 1 -> AcSourceDataEntity.TbStateEnum.生效;
                default -> throw new DataValidateException("Unexpected value: " + status);
            };
            // 未取得财务抛转的 bean 时不发送
            ITransferAcc bean = ITransferAcc.getBean(TBType.AL);
            // Sends an accounting queue message only when an AL transfer bean is registered.
            if (bean != null) {
                bean.sendToAccQueue(this, tbNo, cdsTranH.getFastDate("TBDate_"), TBType.AL, state);
            }

            // 发送成本计算队列

            if (status == 0 || status == 1) {
                // Cost is queued only when a voucher is confirmed or reverted, and only under
                // moving weighted average costing.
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
     * Builds print data. A blank TBNo_ is refused. The header fields and display names go into the
     * output head, and the body lines go in as rows.
     */
    public boolean GetPrintReport1() throws DataValidateException {
        String ATBNo = dataIn().head().getString("TBNo_");
        // 判断单据号是否为空
        if ("".equals(ATBNo)) {
            throw new DataValidateException("单据编号不允许为空!");
        }
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();
        // 获取打印的默认选项
        ReportOptions CommonData = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // TranD2H
        cdsTmp.add(
                "select TBDate_,TBNo_,DeptCode_,AppUser_,UpdateUser_,Remark_, SalesCode_,WHCode0_,WHCode1_,ManageNo_ from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "TranD2H", getCorpNo(), ATBNo);
        cdsTmp.open();

        // With no header row, the head stays empty but the body query still runs.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_")); // 单据日期
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_")); // 编号
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_")); // 部门号码
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName); // 部门名称
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_")); // 管理编号
            cdsTranH.setValue("CorpName_", CommonData.getCorpName());
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_")); // 备注
            cdsTranH.setValue("PrintUser", this.getSession().getUserName()); // 打印人员
            // 制单人名字
            String appUser = cdsTmp.getString("AppUser_");
            // AppUser_ and SalesCode_ in the output hold names, not codes, and the same names are
            // repeated under the other name columns.
            cdsTranH.setValue("AppUser_", UserList.getName(appUser)); // 制单人
            cdsTranH.setValue("UserName_", UserList.getName(appUser)); // 制单人名称
            cdsTranH.setValue("AppName", UserList.getName(appUser)); // 制单人名称
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesCode_", UserList.getName(salesCode)); // 业务员
            cdsTranH.setValue("SalesName_", UserList.getName(salesCode)); // 业务员名称
            String updateUser = cdsTmp.getString("UpdateUser_");
            cdsTranH.setValue("UpdateName", UserList.getName(updateUser)); // 更新人
            cdsTranH.setValue("WHCode0_", cdsTmp.getString("WHCode0_")); // 起始仓别
            cdsTranH.setValue("WHCode1_", cdsTmp.getString("WHCode1_")); // 目标仓别
        }

        cdsTmp.clear();
        cdsTmp.add(
                "select TBNo_,It_,PartCode_,CurStock_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,Remark_,Final_,Type_ from %s where CorpNo_=N'%s' and TBNo_=N'%s'",
                "TranD2B", getCorpNo(), ATBNo);
        cdsTmp.open();

        // Copies only the listed body columns. CurStock_ and Final_ are selected but not copied.
        while (!cdsTmp.eof()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(),
                    new String[] { "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "Type_", "Remark_",
                            "OriUP_", "OriAmount_" });
            // 对于如果需要隐藏成本时的处理
            if (CommonData.getShowInUP() == TUserUPControl.upHide) {
                // When the user setting hides prices, price and amount are zeroed line by line.
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            cdsTranB.post();
            cdsTmp.next();
        }
        return true;
    }

    // 单据修复调用
    public boolean RepairAL() throws ServiceException, DataException {
        // Collects messages in ErrorListException. checkErrors at the end reports any that were
        // added.
        ErrorListException err = new ErrorListException();
        String TBNo = "";

        TBNo = dataIn().head().getString("TBNo_");

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TBNo_", TBNo);
        f.add("select * from %s", "TranD2H");
        f.open();

        // Only an existing draft is repaired, by deleting its accounting book entries through
        // FinanceTools. A false result adds an error.
        if (!f.dataSet().eof()) {
            if (f.dataSet().getBoolean("Final_")) {
                err.add("此单已确认，不需修复！");
            } else {
                if (!FinanceTools.deleteAccBook(this, TBNo)) {
                    err.add("此单修复失败，请重新修复！");
                }
            }
        } else {
            err.add("此单号未找到，不允许修复，请核查！");
        }

        err.checkErrors();
        return true;
    }

    /**
     * 复制拆装单
     *
     * @throws DataValidateException
     */
    public boolean copyTBNo() throws DataValidateException {
        // Copies a voucher into a new draft. The header fields and body lines are copied, with a
        // new number, today's date, new UpdateKey_ values and refreshed current stock. Everything
        // runs in one transaction.
        try (Transaction tx = new Transaction(this)) {
            // 前端传过来的单号
            String tbNo = this.dataIn().head().getString("TBNo_");
            // 查询出历史单据
            BuildQuery f1 = new BuildQuery(this);
            f1.setMaximum(1);
            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("TBNo_", tbNo);
            f1.add("select * from %s ", "TranD2H");
            MysqlQuery ds1 = f1.open();
            // 判断TranD2H不能为空
            if (ds1.eof()) {
                throw new DataValidateException(String.format("不存在单据编号为 %s 的历史拆装单，无法复制！", tbNo));
            }

            // 查询需要新增的实体
            BuildQuery f2 = new BuildQuery(this);
            // A maximum of 0 opens an empty result that is used only to append the new header.
            f2.setMaximum(0);
            f2.byField("CorpNo_", this.getCorpNo());
            f2.add("select * from %s ", "TranD2H");
            MysqlQuery ds2 = f2.open();
            ds2.append();
            ds2.copyRecord(ds1.current(), new String[] { "CorpNo_", "TB_", "DeptCode_", "ManageNo_", "Remark_",
                    "WHCode0_", "WHCode1_", "SalesCode_" });

            ds2.setValue("ID_", Utils.newGuid());
            // The new number always comes from the default AL sequence, without the belong-corp
            // code that Save uses.
            ds2.setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.AL));
            ds2.setValue("TBDate_", new FastDate());
            ds2.setValue("Status_", 0);
            ds2.setValue("Final_", false);
            // 用于锁定单据的临时编号
            ds2.setValue("UpdateKey_", Utils.newGuid());

            ds2.setValue("AppUser_", this.getUserCode());
            ds2.setValue("AppDate_", new Datetime());
            ds2.setValue("UpdateUser_", this.getUserCode());
            ds2.setValue("UpdateDate_", new Datetime());
            ds2.post();
            // 输出新拆装单号
            dataOut().head().setValue("TBNo_", ds2.getString("TBNo_"));

            // 查询单身数据
            BuildQuery f3 = new BuildQuery(this);
            f3.byField("CorpNo_", this.getCorpNo());
            f3.byField("TBNo_", tbNo);
            f3.add("select * from %s", "TranD2B");
            MysqlQuery ds3 = f3.open();
            // 判断单身不能为空
            if (ds3.eof()) {
                // A source with no body lines throws before the commit, so the new header is not
                // kept.
                throw new DataValidateException(String.format("单据编号为 %s 的拆装单不存在单身信息，无法复制！", tbNo));
            }

            // 取得查询当前库存的仓别
            String whCode0 = ds2.getString("WHCode0_");
            String whCode1 = ds2.getString("WHCode1_");

            // 写入新单身
            BuildQuery f4 = new BuildQuery(this);
            f4.setMaximum(0);
            f4.byField("CorpNo_", this.getCorpNo());
            f4.add("select * from %s", "TranD2B");
            MysqlQuery ds4 = f4.open();

            ds3.first();
            while (ds3.fetch()) {
                ds4.append();
                ds4.copyRecord(ds3.current(), new String[] { "CorpNo_", "It_", "PartCode_", "Type_", "Desc_", "Spec_",
                        "Unit_", "Num_", "OriUP_", "OriAmount_", "Remark_" });
                ds4.setValue("TBNo_", ds2.getString("TBNo_"));
                ds4.setValue("Final_", false);
                ds4.setValue("UpdateKey_", Utils.newGuid());
                // Current stock is read from the warehouse matching the line's direction: target
                // for in lines, source for out lines.
                String cwCode = ds3.getBoolean("Type_") ? whCode1 : whCode0;
                ds4.setValue("CurStock_", GetStockDetail.getStockNum(this, ds4.getString("PartCode_"), cwCode));
                ds4.post();
            }

            tx.commit();
        }
        return true;
    }

    /**
     * Writes new CurStock_ values into a voucher's body lines. Each input row's value goes to
     * every line with that part code. The voucher's status is not checked.
     */
    public boolean updateStock() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();

        String tbNo = headIn.getString("TBNo_"); // 单号
        // The three-argument stopRun checks tbNo against an empty string.
        DataValidateException.stopRun("单据编号不允许为空！", tbNo, "");
        MysqlQuery ds = new MysqlQuery(this);
        // Each input row runs its own query. A part code missing from the voucher changes nothing.
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            DataValidateException.stopRun("需更新库存的商品料号不允许为空！", partCode, "");
            double curStock = dataIn.getDouble("CurStock_"); // 当前库存

            ds.clear();
            ds.add("select * from %s", "TranD2B");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
            ds.open();
            while (ds.fetch()) {
                ds.edit();
                ds.setValue("CurStock_", curStock);
                ds.post();
            }
        }
        return true;
    }

    /**
     * 拆装单扫描防伪码
     *
     * @throws DataValidateException
     */
    public boolean appendSecurityAL() throws DataValidateException {
        // Scans a code against an AL line. A Type_ of in binds a code to the part, and any other
        // Type_ takes an in-stock code out.
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        DataValidateException.stopRun("拆装单号不允许为空！", !headIn.hasValue("ALNo_"));

        String securityCode = headIn.getString("SecurityCode_");
        String alNo = headIn.getString("ALNo_");
        String alIt = headIn.getString("ALIt_");
        String partCode = headIn.getString("PartCode_");
        String type = headIn.getString("Type_");

        if ("in".equals(type)) {
            // Inbound codes may not contain any of the listed characters.
            if (securityCode.contains("&") || securityCode.contains("^") || securityCode.contains("\\")
                    || securityCode.contains("%") || securityCode.contains("\ufffd") || securityCode.contains(",")
                    || securityCode.contains("'")) {
                throw new DataValidateException("防伪码包含特殊符号，请重新扫描！");
            }
            appendALIn(securityCode, alNo, alIt, partCode, type);
        } else {
            appendALOut(securityCode, alNo, alIt, type);
        }
        return true;
    }

    private void appendALOut(String securityCode, String alNo, String alIt, String type) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        // An outbound code must already exist and be in stock (Status_ 1).
        DataValidateException.stopRun("出库失败，不存在此防伪码！", ds.eof());
        DataValidateException.stopRun("该防伪码还未入库，不允许进行出货扫描！", ds.getInt("Status_") != 1);

        // 查询草稿
        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
        dsTran.setMaximum(1);
        dsTran.open();
        // A code with an unconfirmed scan record on any voucher cannot be scanned again.
        if (!dsTran.eof()) {
            throw new DataValidateException(
                    String.format("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
        }
        // 校验商品是否一致
        MysqlQuery dsBC = new MysqlQuery(this);
        dsBC.add("select * from %s", "TranD2B");
        dsBC.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s' and PartCode_='%s'", this.getCorpNo(), alNo, alIt,
                ds.getString("PartCode_"));
        dsBC.open();
        // The code's part must match a line with this voucher number, line number and part.
        DataValidateException.stopRun(String.format("该防伪码 %s 对应商品与当前扫描商品不一致！", securityCode), dsBC.eof());
        // 修改防伪码
        ds.edit();
        ds.setValue("ALNo_", alNo);
        ds.setValue("ALIt_", alIt);
        ds.setValue("ALType_", type);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        // Only the voucher link is set here. The code's Status_ moves on when the voucher is
        // confirmed.
        addTransecurity(alNo, alIt, securityCode, ds.getString("PartCode_"));
    }

    /**
     * Links a code to an inbound line. An existing code is reused, but not if it is in stock (1)
     * or scrapped (3), has an open scan, or is bound to another part. Otherwise a new code row is
     * created. In both cases it is bound to the part with Status_ 0.
     */
    private void appendALIn(String securityCode, String alNo, String alIt, String partCode, String type)
            throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        // 存在防伪码
        if (!ds.eof()) {
            DataValidateException.stopRun("此防伪码已扫描，不允许重复扫描！", ds.getInt("Status_") == 1);
            DataValidateException.stopRun("此防伪码已报废，不允许扫描！", ds.getInt("Status_") == 3);
            // 查询草稿
            MysqlQuery dsTran = new MysqlQuery(this);
            dsTran.add("select * from %s", "transecurity");
            dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
            dsTran.setMaximum(1);
            dsTran.open();
            if (!dsTran.eof()) {
                throw new DataValidateException(
                        String.format("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
            }
            // A code with no bound part can take any part. A bound one must match the scanned
            // part.
            if (!"".equals(ds.getString("PartCode_")) && !partCode.equals(ds.getString("PartCode_"))) {
                throw new DataValidateException(
                        String.format("该条码已绑定商品编号%s，不允许扫描！", ds.getString("PartCode_")));
            }
            ds.edit();
        } else {
            ds.append();
            ds.setValue("CorpNo_", this.getCorpNo());
            ds.setValue("SecurityCode_", securityCode);
            ds.setValue("AppUser_", this.getUserCode());
            ds.setValue("AppDate_", new Datetime());
        }
        ds.setValue("PartCode_", partCode);
        ds.setValue("Status_", 0);
        ds.setValue("ALNo_", alNo);
        ds.setValue("ALIt_", alIt);
        ds.setValue("ALType_", type);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        // 添加扫描记录
        addTransecurity(alNo, alIt, securityCode, partCode);
    }

    /**
     * Writes at most one scan record per voucher, line and code. The date, department and type
     * come from the voucher header, and a repeated scan leaves the existing record alone.
     */
    private void addTransecurity(String alNo, String alIt, String securityCode, String partCode) {
        String corpNo = this.getCorpNo();

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranD2H", corpNo, alNo);
        dsH.open();
        // 添加防伪码的扫描记录
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo,
                alNo);
        ds.add("and It_='%s' and SecurityCode_='%s'", alIt, securityCode);
        ds.setMaximum(1);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("ObjCode_", dsH.getString("DeptCode_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", alNo);
            ds.setValue("It_", alIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }

    /**
     * 拆装单删除防伪码，防伪码退出
     *
     * @throws DataValidateException
     */
    public boolean deleteSecurityAL() throws DataValidateException {
        // Undoes one scan. The code must exist and be linked to a voucher, and that voucher must
        // exist and not be confirmed. The scan record is deleted and the code unlinked.
        DataRow headIn = dataIn().head();

        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));

        String securityCode = headIn.getString("SecurityCode_");
        // 查询是否存在防伪码
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        DataValidateException.stopRun("退回失败，不存在此防伪码！", ds.eof());
        // 查询拆装单是否生效
        String alNo = ds.getString("ALNo_");
        // 拆装单未扫描就退回
        DataValidateException.stopRun("退回失败，请先扫描再进行退回操作！", "".equals(ds.getString("ALNo_")));

        // 拆装单状态
        MysqlQuery dsAL = new MysqlQuery(this);
        dsAL.add("select Status_ from %s", "TranD2H");
        dsAL.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), alNo);
        dsAL.open();
        DataValidateException.stopRun(String.format("拆装单 %s 不存在，无法删除防伪码！", alNo), dsAL.eof());
        // Only Status_ 1 blocks this, so codes can be removed from draft or voided vouchers.
        DataValidateException.stopRun(String.format("拆装单 %s 已生效，不允许删除防伪码！", alNo),
                dsAL.getInt("Status_") == 1);

        MysqlQuery ds2 = new MysqlQuery(this);
        // 删除扫描信息
        deleteTransecurity(ds2, alNo, ds.getString("ALIt_"), securityCode);
        // 删除防伪码绑定的拆装单号
        String alType = ds.getString("ALType_");
        // An inbound scan also bound the part and warehouse, so both are cleared for in codes.
        ds.edit();
        if ("in".equals(alType)) {
            ds.setValue("PartCode_", "");
            ds.setValue("CWCode_", "");
        }
        ds.setValue("ALNo_", "");
        ds.setValue("ALIt_", 0);
        ds.setValue("ALType_", "");
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        return true;
    }

    /**
     * Deletes a line's scan records. An empty securityCode removes all of them; otherwise only
     * that code's record is removed.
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
     * 根据已生效拆装单的入库商品生成报损单
     *
     * @throws TBNoNotFindException,DataValidateException
     */
    @DataValidate(value = "TBNo_", message = "拆装单号不允许为空！")
    public boolean createBR() throws TBNoNotFindException, DataValidateException {
        // 拆装单单号
        String tbNo = this.dataIn().head().getString("TBNo_");
        // 拆装单
        MysqlQuery dsALH = new MysqlQuery(this);
        // Builds a draft loss voucher (BR) from the in lines of a confirmed AL voucher. The header
        // reads TranD2H, the lines read TranD2B, PartInfo and StockNum, and both new tables are
        // written in one transaction. The new number is returned in TBNo_.
        dsALH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranD2H", this.getCorpNo(), tbNo);
        dsALH.open();
        if (dsALH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
        // 拆装单状态
        int status = dsALH.getInt("Status_");
        // Only Status_ 1 is accepted, so drafts and voided vouchers are refused.
        if (status != 1) {
            throw new DataValidateException(String.format("拆装单 %s 不是生效状态，不允许生成报损单！", tbNo));
        }
        // 拆装单单身
        MysqlQuery dsALB = new MysqlQuery(this);
        // Reads in lines only (Type_=1), with part details and the list price that becomes the
        // loss price.
        dsALB.add("select b.PartCode_,b.Num_,b.Remark_,s.Stock_ as CurStock_,p.Desc_,p.Spec_,p.Unit_,p.ListUP_");
        dsALB.add("from %s b", "TranD2B");
        dsALB.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        // The inner join with StockNum for the current month and the target warehouse drops each
        // line whose part has no stock row there.
        dsALB.add(
                "inner join %s s on s.CorpNo_=b.CorpNo_ and s.PartCode_=b.PartCode_ and s.YM_=%s and s.CWCode_='%s'",
                "StockNum", new FastDate().getYearMonth(), dsALH.getString("WHCode1_"));
        dsALB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.Type_=1", this.getCorpNo(), tbNo);
        dsALB.openReadonly();
        // 生成草稿报损单
        try (Transaction tx = new Transaction(this)) {
            // 报损单号
            String brNo = BuildTBNo.CreateOfTB(this, TBType.BR);
            // 报损单主表
            MysqlQuery dsBRH = new MysqlQuery(this);
            dsBRH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(),
                    brNo);
            dsBRH.open();
            // The query for the new number is empty, so this appends the first header: CNY at rate
            // 1, draft, with ManageNo_ pointing back to the AL voucher.
            dsBRH.append();
            dsBRH.setValue("CorpNo_", this.getCorpNo()).setValue("TBNo_", brNo).setValue("TB_", TBType.BR.name());
            dsBRH.setValue("TBDate_", new FastDate()).setValue("DeptCode_", dsALH.getString("DeptCode_"));
            dsBRH.setValue("ManageNo_", tbNo).setValue("WHCode_", dsALH.getString("WHCode1_"));
            dsBRH.setValue("ID_", Utils.newGuid()).setValue("Currency_", "CNY").setValue("ExRate_", 1);
            dsBRH.setValue("TOriAmount_", 0).setValue("Tax_", 0).setValue("Status_", 0);
            dsBRH.setValue("Final_", false).setValue("PayType_", 1).setValue("CashAmount_", 0);
            dsBRH.setValue("UpdateUser_", this.getUserCode());
            dsBRH.setValue("UpdateDate_", new Datetime());
            dsBRH.setValue("UpdateKey_", Utils.newGuid());
            dsBRH.setValue("AppUser_", this.getUserCode());
            dsBRH.setValue("AppDate_", new Datetime());
            dsBRH.setValue("CostCorpNo_", "");
            dsBRH.post();
            // 报损单单身
            MysqlQuery dsBRB = new MysqlQuery(this);
            dsBRB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", this.getCorpNo(),
                    brNo);
            dsBRB.open();
            while (dsALB.fetch()) {
                dsBRB.append();
                // Line numbers follow the position of the source row in the joined result.
                dsBRB.setValue("CorpNo_", this.getCorpNo()).setValue("TBNo_", brNo).setValue("It_", dsALB.recNo());
                dsBRB.copyRecord(dsALB.current(),
                        new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "Remark_", "CurStock_" });
                dsBRB.setValue("Final_", false).setValue("OriUP_", dsALB.getDouble("ListUP_"));
                // Amount is quantity times list price. For example, 4 at 12.5 gives 50.
                dsBRB.setValue("OriAmount_", dsBRB.getDouble("Num_") * dsBRB.getDouble("OriUP_"));
                dsBRB.setValue("CWCode_", dsALH.getString("WHCode1_"));
                dsBRB.setValue("SpareNum_", 0).setValue("CostUP_", 0);
                dsBRB.setValue("UpdateKey_", Utils.newGuid());
                dsBRB.post();
            }
            // 输出报损单号
            dataOut().head().setValue("TBNo_", brNo);
            tx.commit();
        }
        return true;
    }

    /**
     * 保存拆装入库商品的批号
     *
     * @throws DataValidateException
     */
    @DataValidate("TBNo_")
    public boolean saveLotNo() throws DataValidateException {
        // 拆装单单号
        String tbNo = this.dataIn().head().getString("TBNo_");
        // 遍历前端信息，进行修改操作
        while (dataIn().fetch()) {
            // For each input row, the first body line of this voucher with the part gets the lot
            // number. The part must be on the voucher, and that first line must be an in line.
            String partCode = dataIn().getString("PartCode_");
            String lotNo = dataIn().getString("LotNo_");
            // 校验数据是否存在于拆装单中
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "TranD2B");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), tbNo, partCode);
            ds.open();
            // 判断是否为空
            if (ds.eof()) {
                throw new DataValidateException(String.format("料号 %s 不在此拆装单 %s 中", partCode, tbNo));
            }
            // 判断为入库
            if (!ds.getBoolean("Type_")) {
                throw new DataValidateException(String.format("料号 %s 不是拆装入库状态", partCode));
            }
            // Only the first matching line is edited, even if the part appears on more than one
            // line.
            ds.edit();
            ds.setValue("LotNo_", lotNo);
            ds.post();
        }
        return true;
    }

    /**
     * 查询拆装单登记的批号及其剩余数量
     */
    public DataSet searchLotNo(IHandle handle, DataRow headIn) throws ServiceException, DataException {
        // Lists the inbound lot entries registered for a voucher. Each row gets the remaining
        // quantity of its source lot, a default disassembly quantity and the body quantity. The
        // rows are returned with state 1.
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("拆装单号不能为空!", Utils.isEmpty(tbNo));
        // 遍历商品
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.UID_,d.LotNo_,d.PartCode_");
        ds.add(",p.Desc_,p.Spec_,d.Type_,d.Final_,d.CWCode_,d.SrcNo_");
        ds.add("from %s d", "t_lotno_detail");
        ds.add("inner join %s p on p.CorpNo_=d.CorpNo_ and p.Code_=d.PartCode_", "PartInfo");
        // Only lot detail rows with Type_=1 for this voucher are listed.
        ds.add("where d.CorpNo_='%s' and d.TBNo_='%s' and Type_=1", handle.getCorpNo(), tbNo);
        ds.openReadonly();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String lotNo = ds.getString("LotNo_");
            String srcNo = ds.getString("SrcNo_");
            String cwCode = ds.getString("CWCode_");
            // SrcNo_,TBNo_不是相同含义的记录，TBNo_可以是其它形式单据，这个表为多对多表
            EntityOne<LotNoDetailEntity> entity = EntityOne.open(this, LotNoDetailEntity.class,
                    (Consumer<SqlWhere>) where -> {
                        where.eq("PartCode_", partCode);
                        where.eq("LotNo_", lotNo);
                        where.eq("TBNo_", srcNo);
                        where.eq("CWCode_", cwCode);
                    });
            // 单身数量
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select Num_ from %s", "TranD2B");
            mq.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", handle.getCorpNo(), tbNo, partCode);
            mq.add("and LotNo_='%s'", lotNo);
            mq.openReadonly();
            // Remaining quantity is the source lot's Num_ minus UsedNum_. ALNum_ starts equal to
            // it.
            ds.setValue("RemainNum", entity.get().getNum_() - entity.get().getUsedNum_()); // 批次剩余数量
            ds.setValue("ALNum_", ds.getDouble("RemainNum")); // 默认拆装数量为剩余数量
            // Two row ids are built from UID_ and the row position. For example, UID_ abc at
            // position 3 gives abc_31 and abc_32.
            ds.setValue("id1", ds.getString("UID_") + "_" + ds.recNo() + "1");
            ds.setValue("id2", ds.getString("UID_") + "_" + ds.recNo() + "2");
            if (mq.eof()) {
                ds.setValue("Num_", 0);
            } else {
                ds.setValue("Num_", mq.getDouble("Num_"));
            }
        }

        return ds.setState(1);
    }

    /**
     * Registers lot detail rows against a voucher in one transaction. The voucher must exist, and
     * the key (part, lot, voucher, source number, warehouse) must not already exist for any input
     * row. Each row is inserted as not final with UsedNum_ 0.
     */
    public DataSet appendLotNoDetail(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // 拆装单总表
            String tbNo = dataIn.head().getString("TBNo_");
            String lotNo = dataIn.head().getString("LotNo_");
            String cwCode = dataIn.head().getString("CWCode_");
            // 校验单据是否存在
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select TBDate_ from %s", "TranD2H");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            ds.openReadonly();
            DataValidateException.stopRun(String.format("拆装单 %s 不存在！", tbNo), ds.eof());

            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_"); // 料号
                double num = dataIn.getDouble("Num_"); // 数量
                String srcNo = dataIn.getString("SrcNo_"); // 关联单号
                // SrcNo_,TBNo_不是相同含义的记录，TBNo_可以是其它形式单据，这个表为多对多表
                EntityOne<LotNoDetailEntity> entity = EntityOne.open(this, LotNoDetailEntity.class,
                        partCode, lotNo, tbNo, srcNo, cwCode);
                // A duplicate key throws before anything is inserted for that row, and the
                // transaction is not committed.
                if (!entity.isEmpty()) {
                    throw new DataValidateException(String.format("批号 %s 已存在", lotNo));
                }
                // Inserts with the 出库 type, the row quantity and the voucher's date.
                entity.orElseInsert(item -> {
                    item.setCorpNo_(this.getCorpNo());
                    item.setPartCode_(partCode);
                    item.setLotNo_(lotNo);
                    item.setTBDate_(ds.getFastDate("TBDate_"));
                    item.setTBNo_(tbNo);
                    item.setType_(LotNoDetailEntity.LotNoTypeEnum.出库);
                    item.setNum_(num);
                    item.setUsedNum_(0.0);
                    item.setCWCode_(cwCode);
                    item.setFinal_(false);
                    item.setSrcNo_(srcNo);
                });
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /*
     * 按批号导入拆装单身
     */
    public DataSet appendALBody(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Imports body lines from lots into a voucher with an empty body. Each input row adds an
        // out line for its part and an in line for RealityPartCode_, with the same lot and
        // quantity. Afterwards, the voucher's lot detail rows are synced to the body.
        try (Transaction tx = new Transaction(this)) {
            // 拆装单总表
            DataRow headIn = dataIn.head();
            // 拆装单号
            String tbNo = headIn.getString("TBNo_");
            String cwCode = headIn.getString("CWCode_");
            String realityPartCode = headIn.getString("RealityPartCode_");
            // 拆装单头校验
            DataValidateException.stopRun("单号不能为空!", Utils.isEmpty(tbNo));
            DataValidateException.stopRun("实际产品不能为空!", Utils.isEmpty(realityPartCode));

            // 打开拆装单
            MysqlQuery cdsTranH = new MysqlQuery(handle);
            MysqlQuery cdsTranB = new MysqlQuery(handle);
            // Opens with AllowEof true, so only the empty-body check stands between the request
            // and the import.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // 拆装单身须为空
            DataValidateException.stopRun("拆装单身不为空，不允许导入!", !cdsTranB.eof());
            while (dataIn.fetch()) {
                // 批号
                String lotNo = dataIn.getString("LotNo_");
                // 拆装数量
                double alNum = dataIn.getDouble("ALNum_");
                // 料号
                String partCode = dataIn.getString("PartCode_");
                // Out line first, then the in line. After appendBody, the current body row is the
                // in line just written.
                appendBody(handle, cdsTranB, alNum, partCode, lotNo, cwCode, tbNo, false);

                appendBody(handle, cdsTranB, alNum, realityPartCode, lotNo, cwCode, tbNo, true);

                // 剩余数量小于拆装数量
                if (dataIn.getDouble("Num_") < cdsTranB.getDouble("Num_")) {
                    // Compares the input row's Num_ with the quantity of the current body row. For
                    // example, two rows with the same lot and ALNum_ 3 leave the in line at 6.
                    throw new DataValidateException(String.format("批号 %s 的剩余数量不足，无法导入", lotNo));
                }
            }

            // SrcNo_,TBNo_不是相同含义的记录，TBNo_可以是其它形式单据，这个表为多对多表
            EntityMany<LotNoDetailEntity> entityMany = EntityMany.open(this, LotNoDetailEntity.class,
                    (Consumer<SqlWhere>) where -> {
                        where.eq("TBNo_", tbNo);
                        where.eq("CWCode_", cwCode);
                        where.eq("Type_", 1);
                    });

            // For each lot detail row of the voucher and warehouse with Type_ 1, Num_ is updated
            // from the body line that matches part, lot and voucher. A row with no such line is
            // deleted.
            SqlQuery query = entityMany.dataSet().setReadonly(false);
            while (query.fetch()) {
                // 单身存在则更新数量，否则删除记录
                if (cdsTranB.locate("PartCode_;LotNo_;TBNo_", query.getString("PartCode_"),
                        query.getString("LotNo_"), query.getString("TBNo_"))) {
                    query.edit();
                    query.setValue("Num_", cdsTranB.getDouble("Num_"));
                    query.post();
                } else {
                    query.delete();
                }
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    /**
     * Adds a quantity to the line keyed by part and lot, or creates that line. The next line
     * number is one above the highest existing It_; an empty body starts at 1. Price is the part's
     * InUP_, current stock comes from the local GetStockNum call, and the amount is recomputed
     * each time.
     */
    private void appendBody(IHandle handle, MysqlQuery cdsTranB, double alNum, String partCode, String lotNo,
                            String cwCode, String tbNo, boolean type) {
        EntityOne<PartinfoEntity> entityPart = EntityOne.open(handle, PartinfoEntity.class, partCode);
        // 查询当前库存
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(handle,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));
        // 取得下一个项次
        cdsTranB.setSort("It_ desc");
        // Sorting by It_ descending puts the highest line number first, so the first row gives the
        // maximum. The sort stays on cdsTranB afterwards.
        int it = 1;
        cdsTranB.first();
        if (!cdsTranB.eof()) {
            it = cdsTranB.getInt("It_") + 1;
        }
        // 单身中不存在此料号及批号时新增
        if (!cdsTranB.locate("PartCode_;LotNo_", partCode, lotNo)) {
            // The part, lot pair is missing, so a new line is appended with the next line number
            // and the part's description, unit and price.
            cdsTranB.append();
            cdsTranB.setValue("CorpNo_", handle.getCorpNo());
            cdsTranB.setValue("TBNo_", tbNo);
            cdsTranB.setValue("It_", it);
            cdsTranB.setValue("PartCode_", partCode);
            cdsTranB.setValue("Num_", alNum);
            cdsTranB.setValue("Type_", type);
            // 商品基础信息
            cdsTranB.setValue("Desc_", entityPart.get().getDesc_());
            cdsTranB.setValue("Spec_", entityPart.get().getSpec_());
            cdsTranB.setValue("Unit_", entityPart.get().getUnit_());
            cdsTranB.setValue("CurStock_", svr.dataOut().head().getDouble("Stock_"));
            cdsTranB.setValue("OriUP_", entityPart.get().getInUP_());
            cdsTranB.setValue("Final_", false);
            cdsTranB.setValue("LotNo_", lotNo);
            cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        } else {
            cdsTranB.edit();
            cdsTranB.setValue("Num_", cdsTranB.getDouble("Num_") + alNum);
        }
        // Example: an existing 2 plus 3 gives 5. At OriUP_ 4 the amount becomes 20.
        cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
        cdsTranB.post();
    }

    /*
     * 根据报工单明细中的实际产品生成拆装单并生效
     */
    public static void AppendTranAL(CustomService owner, MysqlQuery cdsSeH, String adNo)
            throws ServiceException, DataException {
        // 拆装单总表、单身表
        MysqlQuery cdsTranH = new MysqlQuery(owner);
        // Static entry for work reports. When any detail row has RealityPartCode_, it creates a
        // draft AL voucher, adds an out and in line pair for each such row, registers lots, and
        // confirms the voucher through UpdateStatus1. When no row has one, nothing is created.
        MysqlQuery cdsTranB = new MysqlQuery(owner);
        // 报工单明细
        MysqlQuery query = new MysqlQuery(owner);
        query.add("select PartCode_,LotNo_,Num_,RealityPartCode_");
        query.add("from %s", "t_proday_detail");
        query.add("where CorpNo_='%s' and TBNo_='%s'", owner.getCorpNo(), cdsSeH.getString("TBNo_"));
        query.open();
        // 是否存在实际产品
        boolean isRealityPart = false;
        // One detail row with a non-empty RealityPartCode_ is enough to create a voucher.
        while (query.fetch()) {
            if (!Utils.isEmpty(query.getString("RealityPartCode_"))) {
                isRealityPart = true;
            }
        }
        TAppTranAL app = Application.getBean(owner, TAppTranAL.class);
        String tbNo = "";

        if (isRealityPart) {
            // 调用公共方法来生成不同公司的单号
            String corpCode = ObvoroCommon.getBelongCorpCode(owner);
            if ("".equals(corpCode)) {
                tbNo = BuildTBNo.CreateOfTB(owner, TBType.AL);
            } else {
                tbNo = BuildTBNo.CreateOfTB(owner, TBType.AL, corpCode);
            }
            // 拆装单
            app.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // 拆装单头
            cdsTranH.append();

            cdsTranH.setValue("ID_", Utils.newGuid());
            cdsTranH.setValue("AppUser_", owner.getUserCode()); // 制单人
            cdsTranH.setValue("AppDate_", new Datetime()); // 制单日期
            cdsTranH.setValue("CorpNo_", owner.getCorpNo()); // 公司别
            cdsTranH.setValue("SalesCode_", owner.getUserCode()); // 业务员
            cdsTranH.setValue("TBDate_", cdsSeH.getFastDate("TBDate_")); // 单据日期
            cdsTranH.setValue("DeptCode_", cdsSeH.getString("DeptCode_")); // 部门
            cdsTranH.setValue("ManageNo_", cdsSeH.getString("TBNo_")); // 管理编号
            cdsTranH.setValue("WHCode0_", cdsSeH.getString("WHCode_"));
            // Both warehouses come from the work report's WHCode_, unless LocalDefaultWHIn gives a
            // default code that replaces it. WHCode1_ is set equal to WHCode0_ afterwards.
            String defaultCWCode = Application.getBean(LocalDefaultWHIn.class).getValue(owner); // 默认入库仓
            if (!Utils.isEmpty(defaultCWCode)) {
                cdsTranH.setValue("WHCode0_", defaultCWCode);
            }
            cdsTranH.setValue("WHCode1_", cdsTranH.getString("WHCode0_"));
            cdsTranH.setValue("Status_", 0); // 草稿
            cdsTranH.setValue("Final_", false); // 是否已过账
            cdsTranH.setValue("TB_", TBType.AL.name()); // 单据类型
            cdsTranH.setValue("TBNo_", tbNo); // 单据编号
            cdsTranH.setValue("UpdateUser_", owner.getUserCode()); // 更新用户
            cdsTranH.setValue("UpdateDate_", new Datetime()); // 更新日期
            // 用于锁定单据的临时编号
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            cdsTranH.setValue("CostCorpNo_", corpCode);
            cdsTranH.post();
        }

        query.first();
        // 拆装单身
        while (query.fetch()) {
            if (!Utils.isEmpty(query.getString("RealityPartCode_"))) {
                // 新增拆装单数据,先出后入
                AppendTranALBody(owner, cdsTranB, query.current(), tbNo, query.recNo() * 2 - 1, false,
                        query.getString("PartCode_"), cdsTranH.getString("WHCode0_"));
                AppendTranALBody(owner, cdsTranB, query.current(), tbNo, query.recNo() * 2, true,
                        query.getString("RealityPartCode_"), cdsTranH.getString("WHCode1_"));

                // 登记批号
                ILotNoImpl bean = (ILotNoImpl) Application.getBean(owner, "lotNo_" + TBType.AL.name());
                // The lot is registered under the original part in the source warehouse, with adNo
                // passed as the last argument.
                bean.save(tbNo, query.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"),
                        query.getString("PartCode_"),
                        query.getDouble("Num_"), cdsTranH.getString("WHCode0_"), adNo);
            }
        }
        // 存在实际产品时生效拆装单
        if (isRealityPart) {
            // Confirmation runs immediately. In lines of lot-controlled parts must have LotNo_,
            // which AppendTranALBody sets only on in lines.
            app.UpdateStatus1(cdsTranH, cdsTranB, tbNo);
        }
    }

    /**
     * Appends one line with quantity and lot taken from the detail row. Price is the part's InUP_,
     * and current stock comes from the local GetStockNum call for the given warehouse. LotNo_ is
     * set only for in lines.
     */
    private static void AppendTranALBody(IHandle handle, MysqlQuery cdsTranB, DataRow headIn, String tbNo, int it,
                                         boolean type, String partCode, String cwCode) {
        PartinfoEntity entity = EntityOne
                .open(handle, PartinfoEntity.class, partCode)
                .get();
        ServiceSign svr = StockServices.TAppPartStock.GetStockNum.callLocal(handle,
                DataRow.of("PartCode_", partCode, "CWCode_", cwCode));

        // 新增拆装单数据
        cdsTranB.append();
        cdsTranB.setValue("CorpNo_", handle.getCorpNo());
        cdsTranB.setValue("TBNo_", tbNo);
        cdsTranB.setValue("It_", it); // 先出后入
        cdsTranB.setValue("PartCode_", partCode);
        cdsTranB.setValue("Num_", headIn.getDouble("Num_"));
        cdsTranB.setValue("Type_", type);
        cdsTranB.setValue("Desc_", entity.getDesc_());
        cdsTranB.setValue("Spec_", entity.getSpec_());
        cdsTranB.setValue("Unit_", entity.getUnit_());
        cdsTranB.setValue("CurStock_", svr.dataOut().head().getDouble("Stock_"));
        cdsTranB.setValue("OriUP_", entity.getInUP_());
        cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("OriUP_") * cdsTranB.getDouble("Num_"));
        if (type) {
            cdsTranB.setValue("LotNo_", headIn.getString("LotNo_"));
        }
        cdsTranB.setValue("Final_", false);
        cdsTranB.setValue("UpdateKey_", Utils.newGuid());
        cdsTranB.post();
    }

    /*
     * 撤销并作废报工单生成的已生效拆装单
     */
    public static void DeleteAL(CustomService owner, String opNo) throws ServiceException, DataException {
        // Reverts and then voids the confirmed AL voucher whose ManageNo_ is the work report
        // number. Only the first match is handled.
        MysqlQuery cdsALH = new MysqlQuery(owner);
        MysqlQuery cdsALB = new MysqlQuery(owner);
        TAppTranAL app = Application.getBean(owner, TAppTranAL.class);

        MysqlQuery cdsAL = new MysqlQuery(owner);
        // 查询是否存在已生效拆装单据
        cdsAL.add("select * from %s where CorpNo_='%s' and ManageNo_='%s' and Final_=1",
                "TranD2H", owner.getCorpNo(), opNo);
        cdsAL.open();
        // 存在已生效拆装单
        if (!cdsAL.eof()) {
            // UpdateStatus0 refuses vouchers tied to a confirmed work report, so the work report
            // must already be unconfirmed when this is called.
            String alNo = cdsAL.getString("TBNo_");
            // 拆装单
            app.OpenTranDetail(cdsALH, cdsALB, alNo);
            // 撤销为草稿
            app.UpdateStatus0(cdsALH, cdsALB, alNo);
            // Voiding works after the revert because UpdateStatus0 cleared the header Final_,
            // which UpdateStatus3 checks.
            app.UpdateStatus3(cdsALH, cdsALB, alNo);
        }

    }

    /*
     * 判断报工单是否已生效
     */
    public boolean ExistsOPToAL(String ATBNo) {
        // Returns true when a ProDayH row with this number exists for the corp and has Final_ = 1.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_ from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "ProDayH",
                this.getCorpNo(), ATBNo);
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            return true;
        }
        return false;
    }
}
