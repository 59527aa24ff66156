/*
 * Keeps the miscellaneous requisition through its life: search lists heads, append opens a draft,
 * download returns a head with its lines, and modify rewrites a draft. Once a draft has lines,
 * update_status moves it between draft, in effect and void. Taking effect lowers stock through the
 * stock books and logs each line's quantity. It adds to the requirement line a line came from and
 * draws lot quantities from their receipts. Undoing reverses the stock, the log and the
 * requirement. Each change of state also queues a recalculation for earlier months and uploads the
 * document to the ERP.
 */
package site.obvoro.common.stock.services;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.finance.services.TAppACLockedSet;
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
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_BI;
import site.obvoro.stock.lotNo.SvrLotNo;

/**
 * The miscellaneous requisition (杂项领料单, TB_ BI) in TranC2H/TranC2B: a department takes products
 * out of a warehouse, by hand or from the lines of its material requirements (杂项需求单, TB_ ML, in
 * the same tables: a line's TakeNum_ is what requisitions have taken of its Num_). Status_ 0 draft,
 * 1 in effect (the stock is lower by the lines), -1 void.
 */
@Component
@Scope("prototype")
public class SvrTranBI extends CustomService {
    /**
     * The permission code that PassportRecord checks before a requisition may take effect, be
     * undone or be voided.
     */
    private static final String RIGHT = "stock.tran.ba";

    /** The requisitions: TBNo_ (BI* for all), TBDate_From/To, DeptCode_, AppUser_, ManageNo_, Status_ (-2 not void). */
    public boolean search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("TB_", TBType.BI.name());
        // Each filter is added only when its field is present, so an empty head lists every
        // requisition of the corp.
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("DeptCode_", headIn.getString("DeptCode_"));
        // Without ShowAllCus a user sees only the requisitions they opened, and any AppUser_ sent
        // in is ignored.
        if (!ShowAllCus.isOn(this))
            f.byField("AppUser_", getUserCode());
        else if (headIn.hasValue("AppUser_"))
            f.byField("AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("ManageNo_", headIn.getString("ManageNo_"));
        // Status_ -1, 0 or 1 matches exactly, while -2 or lower selects every requisition with
        // Status_ above -1 (drafts and ones in effect).
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") > -2)
                f.byField("Status_", headIn.getInt("Status_"));
            else
                f.byParam("Status_>-1");
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select * from %s", "TranC2H");
        f.setOrderText("order by TBNo_,TBDate_");
        DataSet dataOut = dataOut().appendDataSet(f.open());
        // Department names are filled in from one batch cache rather than one lookup per row.
        BatchCache<DeptEntity> depts = EntityQuery.findBatch(this, DeptEntity.class);
        for (DataRow row : dataOut.records())
            row.setValue("DeptName_", depts.getOrDefault(DeptEntity::getName_, row.getString("DeptCode_")));
        return true;
    }

    /** A new draft of the department DeptCode_, out of the corp's default warehouse. */
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String deptCode = headIn.getString("DeptCode_");
        // The department must exist before a number is taken, so a bad code uses up no document
        // number.
        EntityQuery.findOne(this, DeptEntity.class, deptCode)
                .orElseThrow(() -> new DataValidateException("部门名称不存在，请检查您的输入或退出系统再试一次！"));
        String corpCode = ObvoroCommon.getBelongCorpCode(this);
        // With no belonging corp code the number is built without one; CostCorpNo_ keeps the same
        // code, empty in that case.
        String tbNo = "".equals(corpCode) ? BuildTBNo.CreateOfTB(this, TBType.BI)
                : BuildTBNo.CreateOfTB(this, TBType.BI, corpCode);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = openHead(tbNo);
            // Guards against the number generator handing out a number that is already in TranC2H.
            DataValidateException.stopRun("单号已存在！", !ds.eof());
            ds.append();
            ds.setValue("ID_", Utils.newGuid());
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("TB_", TBType.BI.name());
            ds.setValue("TBNo_", tbNo);
            ds.setValue("TBDate_", new FastDate());
            ds.setValue("DeptCode_", deptCode);
            // The warehouse sent in wins; otherwise the corp's default warehouse option is used.
            ds.setValue("WHCode_", headIn.hasValue("WHCode_") ? headIn.getString("WHCode_") : DefaultCWCode.getString(this));
            ds.setValue("Currency_", "CNY");
            ds.setValue("ExRate_", 1);
            ds.setValue("Status_", 0);
            ds.setValue("Final_", false);
            ds.setValue("CostCorpNo_", corpCode);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.setValue("UpdateKey_", Utils.newGuid());
            ds.post();
            tx.commit();
            // The head is copied out after the commit, so the caller gets the row as stored, with
            // its ID_ and UpdateKey_.
            dataOut().head().copyValues(ds.current());
        }
        return true;
    }

    /** The requisition TBNo_: its head (with DeptName_, AppName_, UpdateName_) and its lines. */
    public boolean download() throws DataValidateException {
        String tbNo = dataIn().head().getString("TBNo_");
        // An empty number fails at once instead of running a query for it.
        DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
        MysqlQuery dsH = openHead(tbNo);
        DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());
        DataRow head = dataOut().head();
        head.copyValues(dsH.current());
        head.setValue("DeptName_", EntityQuery.findBatch(this, DeptEntity.class).getOrDefault(DeptEntity::getName_,
                dsH.getString("DeptCode_")));
        head.setValue("AppName_", UserList.getName(dsH.getString("AppUser_")));
        head.setValue("UpdateName_", UserList.getName(dsH.getString("UpdateUser_")));
        dataOut().appendDataSet(openLines(tbNo));
        return true;
    }

    /** Saves the draft's head and its lines as given (numbered anew in their order). */
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // A head sent in with Final_ true is rejected before anything is read.
        DataValidateException.stopRun("调用错误，不能保存已生效的数据！", headIn.getBoolean("Final_"));
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单据编号不允许为空！", "".equals(tbNo));
        // Over 500 lines stops the save; the user is asked to split them across documents.
        DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn().size() > 500);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery dsH = openHead(tbNo);
            DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());
            // Only drafts may be saved: a requisition in effect or voided is refused inside the
            // transaction.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", dsH.getInt("Status_") == 1);
            DataValidateException.stopRun("已作废的单据不可以进行修改保存！", dsH.getInt("Status_") == -1);
            TWHControl whs = TWHControl.getWHControl(this);
            // Without warehouse control a fixed warehouse code is used and the WHCode_ sent in is
            // ignored; either way it must not be empty.
            String whCode = whs == TWHControl.whcNone ? "仓库" : headIn.getString("WHCode_");
            DataValidateException.stopRun("仓别不允许为空！", Utils.isEmpty(whCode));
            dsH.edit();
            if (headIn.hasValue("TBDate_"))
                dsH.setValue("TBDate_", headIn.getFastDate("TBDate_"));
            if (headIn.hasValue("DeptCode_"))
                dsH.setValue("DeptCode_", headIn.getString("DeptCode_"));
            dsH.setValue("WHCode_", whCode);
            dsH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            dsH.setValue("Remark_", headIn.getString("Remark_"));
            dsH.setValue("UpdateUser_", getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());

            // All stored lines are deleted and rebuilt from dataIn, so a line left out of the
            // request is removed.
            MysqlQuery dsB = openLines(tbNo);
            while (!dsB.eof())
                dsB.delete();
            double total = 0;
            dataIn().first();
            while (dataIn().fetch()) {
                DataRow line = dataIn().current();
                dsB.append();
                dsB.setValue("CorpNo_", getCorpNo());
                dsB.setValue("TBNo_", tbNo);
                dsB.setValue("It_", dataIn().recNo());
                dsB.copyRecord(line, new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_",
                        "CostUP_", "OriUP_", "CurStock_", "Remark_", "LotNo_", "OrdNo_", "OrdIt_", "Rate1_", "Num1_",
                        "UPControl_" });
                // With per-line warehouse control each line keeps its own trimmed CWCode_;
                // otherwise every line takes the head's warehouse.
                String cwCode = whs == TWHControl.whcBody ? line.getString("CWCode_").trim() : whCode;
                DataValidateException.stopRun("单身仓别不允许为空", Utils.isEmpty(cwCode));
                // a line moved to another warehouse shows that warehouse's stock
                if (!cwCode.equals(line.getString("CWCode_")) || !line.hasValue("CurStock_"))
                    dsB.setValue("CurStock_", EnableWHManage.isOn(this)
                            ? GetStockDetail.getStockNum(this, line.getString("PartCode_"), cwCode)
                            : GetStockTotal.getStockNum(this, getCorpNo(), line.getString("PartCode_")));
                dsB.setValue("CWCode_", cwCode);
                // The line amount is price times quantity, e.g. OriUP_ 2.5 × Num_ 4 = 10, and
                // TOriAmount_ is the sum of these.
                dsB.setValue("OriAmount_", line.getDouble("OriUP_") * line.getDouble("Num_"));
                dsB.setValue("Final_", false);
                dsB.setValue("UpdateKey_", Utils.newGuid());
                dsB.post();
                total += dsB.getDouble("OriAmount_");
            }
            dsH.setValue("TOriAmount_", total);
            // The head is posted after the lines so that its total counts every line.
            dsH.post();
            tx.commit();
            dataOut().head().copyValues(dsH.current());
            dataOut().appendDataSet(dsB);
        }
        return true;
    }

    /** Status_ of TBNo_: 1 takes effect (the stock goes down), 0 undoes that, -1 voids a draft. */
    public boolean update_status() throws Exception {
        String tbNo = dataIn().head().getString("TBNo_");
        // The new status is read as given; any value other than 1, 0 or -1 is rejected inside the
        // transaction.
        int status = dataIn().head().getInt("Status_");
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery dsH = openHead(tbNo);
            DataValidateException.stopRun(String.format("单号 %s 不存在！", tbNo), dsH.eof());
            MysqlQuery dsB = openLines(tbNo);
            switch (status) {
            case 1:
                updateStatus1(dsH, dsB);
                break;
            case 0:
                updateStatus0(dsH, dsB);
                break;
            case -1:
                updateStatus3(dsH, dsB);
                break;
            default:
                throw new DataValidateException("错误的调用方式，NewStatus = " + status);
            }
            tx.commit();
        }
        // The cost queue is fed only after the commit, and only when the corp costs by moving
        // weighted average. It is fed for taking effect and for undoing, since both change stock;
        // voiding a draft does not.
        if (status != -1 && CostCalMethod.getMethod(this) == CostCalMethod.CostCalMethodEnum.移动加权平均)
            new QueueCostPrice().appendToLocal(this, new CostPriceData(tbNo, status));
        return true;
    }

    private void updateStatus1(MysqlQuery dsH, MysqlQuery dsB) throws Exception {
        String tbNo = dsH.getString("TBNo_");
        // Permission is checked first, then the current status, then the document's month, and
        // only then are lines touched.
        PassportRecord ps = new PassportRecord(this, RIGHT);
        DataValidateException.stopRun("您没有杂项领料单生效权限，不允许生效！", !ps.isFinish());
        DataValidateException.stopRun("不可以重复确认单据！", dsH.getInt("Status_") == 1);
        DataValidateException.stopRun("不可以确认已作废单据！", dsH.getInt("Status_") == -1);
        // Months are compared by their first days, so any date in the current month or before
        // passes. For example, a date of the 2nd of next month is refused while the 31st of this
        // month is accepted.
        if (dsH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof()))
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", dsH.getFastDate("TBDate_")));
        // The business month of the document date must not be closed in the accounts.
        TAppACLockedSet.checkBusinessColse(this, dsH.getFastDate("TBDate_").format("yyyyMM"));
        DataValidateException.stopRun("单身记录为空，不允许确认单据！", dsB.eof());
        TWHControl whs = TWHControl.getWHControl(this);
        dsH.edit();
        // When the corp option is on, the document date becomes today. The month and lock checks
        // above still used the stored date.
        if (UpdateTBDateToEffectiveDate.isOn(this))
            dsH.setValue("TBDate_", new FastDate());
        if (whs == TWHControl.whcNone)
            dsH.setValue("WHCode_", "仓库");
        String whCode = dsH.getString("WHCode_");
        DataValidateException.stopRun("仓别不允许为空", "".equals(whCode));

        UpdateManager um = newUpdateManager(dsH);
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BI bean = Application.getBean(this, LotNo_BI.class);
        // Both maps keep insertion order, so lots are drawn and parts checked in the order their
        // lines were met.
        Map<String, Double> lotParts = new LinkedHashMap<>();
        Map<String, Double> lots = new LinkedHashMap<>();
        double amount = 0;
        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            // Unless warehouses are kept per line, every line is moved to the head's warehouse
            // before it is checked.
            if (whs != TWHControl.whcBody)
                dsB.setValue("CWCode_", whCode);
            DataValidateException.stopRun("仓别不允许为空", "".equals(dsB.getString("CWCode_")));
            dsB.setValue("Final_", true);
            dsB.setValue("OriAmount_", dsB.getDouble("OriUP_") * dsB.getDouble("Num_"));
            dsB.post();
            amount += dsB.getDouble("OriAmount_");
            String partCode = dsB.getString("PartCode_");
            double num = dsB.getDouble("Num_");
            // Each line queues a stock change of minus its quantity in its warehouse for the
            // document date; nothing is booked until um.execute runs.
            StockData data = (StockData) um.add(new StockData());
            data.setDate(dsH.getFastDate("TBDate_")).setPartCode(partCode).setCwCode(dsB.getString("CWCode_"));
            data.setStock(-num);
            // The stock log gets the same negative quantity, with flag 1 for taking effect.
            stockLog.append(this, tbNo, dsH.getFastDate("TBDate_"), partCode, dsB.getString("CWCode_"), -num, 1);
            takeML(dsB, num);
            if (bean.isUseLotNo(this, partCode)) {
                DataValidateException.stopRun(String.format("商品 %s,%s 已启用批号管理，批号不允许为空！",
                        dsB.getString("Desc_"), dsB.getString("Spec_")), Utils.isEmpty(dsB.getString("LotNo_")));
                // Lines of the same part, lot and warehouse are summed under one backtick-joined
                // key. For example, part A, lot L1, warehouse W1 with 3 and 2 gives A`L1`W1 = 5.
                lots.merge(String.join("`", partCode, dsB.getString("LotNo_"), dsB.getString("CWCode_")), num,
                        Double::sum);
                lotParts.merge(partCode, num, Double::sum);
            }
        }
        // the quantity of each lot in each warehouse is drawn from the lot's receipts, oldest first
        for (Map.Entry<String, Double> item : lots.entrySet()) {
            // The limit -1 keeps trailing empty parts, so a key with an empty warehouse still
            // splits into three.
            String[] keys = item.getKey().split("`", -1);
            double rest = item.getValue();
            DataSet sources = SvrLotNo.searchSrcNo(this, DataRow.of("PartCode_", keys[0], "LotNo_", keys[1], "CWCode_", keys[2]));
            // Receipts are used in the order searchSrcNo returns them, each up to its Num_. With
            // rest 5 and receipts of 3 and 4, it takes 3, then 2, and stops. The loop also ends
            // when the receipts run out.
            while (sources.fetch() && rest > 0) {
                double take = Math.min(rest, sources.getDouble("Num_"));
                bean.save(tbNo, keys[1], dsH.getFastDate("TBDate_"), keys[0], take, keys[2], sources.getString("TBNo_"));
                // Rounding to four decimals keeps floating-point remainders such as 1e-12 from
                // keeping the loop going.
                rest = Utils.roundTo(rest - take, -4);
            }
        }
        for (Map.Entry<String, Double> item : lotParts.entrySet()) {
            // A part's lot status is set to 1 for this document only when checkLotNo accepts its
            // summed quantity.
            if (bean.checkLotNo(this, tbNo, item.getKey(), item.getValue()))
                bean.updateNum_Status(tbNo, item.getKey(), 1);
        }
        // All queued stock changes are applied together, in the month set on the manager from
        // TBDate_.
        um.execute();

        dsH.setValue("Status_", 1);
        dsH.setValue("Final_", true);
        dsH.setValue("TOriAmount_", amount);
        // SyncStatus_ is reset to 0 on every change of status.
        dsH.setValue("SyncStatus_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        afterChange(dsH, dsB, "生效");
        HistoryLevel.Year1.append(this, String.format("%s 确认了草稿状态的杂项领料单 %s", getSession().getUserName(), tbNo));
    }

    private void updateStatus0(MysqlQuery dsH, MysqlQuery dsB) throws Exception {
        String tbNo = dsH.getString("TBNo_");
        PassportRecord ps = new PassportRecord(this, RIGHT);
        DataValidateException.stopRun("您没有杂项领料单撤销权限，不允许撤销！", !ps.isCancel());
        // Undoing needs an in-effect document. A draft is refused as a repeat, and a void one
        // names who voided it and when.
        DataValidateException.stopRun("不可以重复撤消单据！", dsH.getInt("Status_") == 0);
        if (dsH.getInt("Status_") == -1)
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！",
                    dsH.getDatetime("UpdateDate_"), dsH.getString("UpdateUser_")));
        // Undoing is also blocked once the document's business month is closed.
        TAppACLockedSet.checkBusinessColse(this, dsH.getFastDate("TBDate_").format("yyyyMM"));

        UpdateManager um = newUpdateManager(dsH);
        StockNumLogAppend stockLog = new StockNumLogAppend();
        LotNo_BI bean = Application.getBean(this, LotNo_BI.class);
        Map<String, Double> lotParts = new LinkedHashMap<>();
        dsB.first();
        while (dsB.fetch()) {
            dsB.edit();
            dsB.setValue("Final_", false);
            dsB.post();
            String partCode = dsB.getString("PartCode_");
            double num = dsB.getDouble("Num_");
            StockData data = (StockData) um.add(new StockData());
            data.setDate(dsH.getFastDate("TBDate_")).setPartCode(partCode).setCwCode(dsB.getString("CWCode_"));
            // The reverse of taking effect: stock goes back up by each line's quantity, logged
            // with flag 0. The requirement lines give back what was taken.
            data.setStock(num);
            stockLog.append(this, tbNo, dsH.getFastDate("TBDate_"), partCode, dsB.getString("CWCode_"), num, 0);
            takeML(dsB, -num);
            if (bean.isUseLotNo(this, partCode))
                lotParts.put(partCode, num);
        }
        // Every lot-managed part of the document has its lot status set to -1.
        for (String partCode : lotParts.keySet())
            bean.updateNum_Status(tbNo, partCode, -1);
        um.execute();

        dsH.edit();
        dsH.setValue("Status_", 0);
        dsH.setValue("Final_", false);
        dsH.setValue("SyncStatus_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        afterChange(dsH, dsB, "撤销");
        HistoryLevel.Year1.append(this, String.format("%s 撤消了已生效的杂项领料单 %s", getSession().getUserName(), tbNo));
    }

    private void updateStatus3(MysqlQuery dsH, MysqlQuery dsB) throws DataValidateException {
        String tbNo = dsH.getString("TBNo_");
        PassportRecord ps = new PassportRecord(this, RIGHT);
        DataValidateException.stopRun("您没有杂项领料单作废权限，不允许作废！", !ps.isRecycle());
        DataValidateException.stopRun("不可以重复作废单据！", dsH.getInt("Status_") == -1);
        // Only a draft may be voided: a requisition in effect must be undone first, so its stock
        // never stays lowered by a void document.
        DataValidateException.stopRun("您不可以直接作废已生效的单据！", dsH.getBoolean("Final_"));
        dsH.edit();
        dsH.setValue("Status_", -1);
        dsH.setValue("SyncStatus_", 0);
        dsH.setValue("UpdateUser_", getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        // The lot records saved under this document are deleted with it.
        Application.getBean(this, LotNo_BI.class).delete(this, tbNo);
        HistoryLevel.Year1.append(this, String.format("%s 作废了草稿状态的杂项领料单 %s", getSession().getUserName(), tbNo));
    }

    /**
     * The lines of the material requirements (TB_ ML) in effect: one line (TBNo_ and It_), or those
     * found by TBNo_ (ML* for all), TBDate_From/To, DeptCode_, SearchText_ and MLFinish_ (0: not
     * all taken, 1: all taken); with their warehouse's stock (Stock_) and what is left to take
     * (DiffNum).
     */
    public boolean searchML() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Sending It_ asks for one requirement line, and finding none is then an error rather than
        // an empty result.
        boolean one = headIn.hasValue("It_");
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.ML.name());
        // Only requirements in effect are offered as sources for requisitions.
        f.byField("h.Status_", 1);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (one)
            f.byField("b.It_", headIn.getInt("It_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "b.PartCode_", "b.Desc_", "b.Spec_", "b.TBNo_" }, headIn.getString("SearchText_"));
        // MLFinish_ 0 keeps lines with some quantity still to take, and any other value keeps the
        // fully taken ones. For example, Num_ 10 with TakeNum_ 4 is kept by 0, with DiffNum 6.
        if (headIn.hasValue("MLFinish_"))
            f.byParam(headIn.getInt("MLFinish_") == 0 ? "b.TakeNum_<b.Num_" : "b.TakeNum_>=b.Num_");
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.OriUP_,b.UPControl_,b.Remark_,b.Num_,b.TakeNum_,");
        // A line with an empty warehouse falls back to its head's warehouse. Stock_ below is then
        // read for that warehouse.
        f.add("b.Num_-b.TakeNum_ as DiffNum,if(b.CWCode_='',h.WHCode_,b.CWCode_) as CWCode_,h.DeptCode_,h.TBDate_");
        f.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B", "TranC2H");
        f.setOrderText("order by b.TBNo_,b.It_");
        MysqlQuery ds = f.open();
        if (one)
            DataValidateException.stopRun(String.format("需求单号%s 序 %s 不存在！", headIn.getString("TBNo_"),
                    headIn.getString("It_")), ds.eof());
        DataSet dataOut = dataOut().appendDataSet(ds);
        for (DataRow row : dataOut.records())
            row.setValue("Stock_", GetStockDetail.getStockNum(this, row.getString("PartCode_"), row.getString("CWCode_")));
        return true;
    }

    /** What the requirement line the requisition line came from (OrdNo_, OrdIt_) has had taken changes by num. */
    private void takeML(MysqlQuery dsB, double num) {
        // Lines typed in by hand have no OrdNo_ and leave the requirements untouched.
        if (Utils.isEmpty(dsB.getString("OrdNo_")))
            return;
        // The update is done in SQL, so it adds to the stored TakeNum_ rather than overwriting it.
        // For example, taking 3 against a line with TakeNum_ 4 gives 7, and undoing returns it to
        // 4.
        SqlQuery.executeUpdate(String.format("update %s set TakeNum_=TakeNum_+? where CorpNo_=? and TBNo_=? and It_=?",
                "TranC2B"), List.of(num, getCorpNo(), dsB.getString("OrdNo_"), dsB.getInt("OrdIt_")));
    }

    private UpdateManager newUpdateManager(MysqlQuery dsH) {
        UpdateManager um = new UpdateManager(this);
        // The book month comes from the head's date at the time of the call, so in updateStatus1
        // it follows any switch to today's date.
        um.setBookMonth(dsH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        // The detail book checks warehouse access only when the corp config enables it.
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        return um;
    }

    /** A document of an earlier month has its stock recalculated; the change goes to the ERP. */
    private void afterChange(MysqlQuery dsH, MysqlQuery dsB, String action) {
        String tbNo = dsH.getString("TBNo_");
        // A negative month difference means the document date falls in an earlier month. The stock
        // of later months is then recalculated asynchronously, with the action word in the task's
        // subject.
        if (dsH.getFastDate("TBDate_").subtract(Datetime.DateType.Month, new FastDate()) < 0) {
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("杂项领料单跨月" + action + "库存回算" + tbNo);
            svr.exec();
        }
        // The ERP gets the head and all its lines as they stand after the change.
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(dsH.current());
        dsErp.appendDataSet(dsB);
        new SyncERP(this).upload(dataIn(), "TranBI", dsErp);
    }

    private MysqlQuery openHead(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranC2H");
        // Both lookups are limited to the current corp, so equal numbers in other corps are never
        // seen.
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        return ds;
    }

    private MysqlQuery openLines(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranC2B");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        // Lines come back in It_ order, which the saves and status changes walk through.
        ds.add("order by It_");
        ds.open();
        return ds;
    }

}
