/*
 * Manages a corporation's stock locations (the rows of stockcwlist) and serves stock and print
 * data built on them. Requests arrive in the dataIn head and rows, and results go to the dataOut
 * head and rows. Append, Modify, Delete and UpdateNum_WHCode each open a Transaction and reach
 * commit only after every check and write has passed. Deleting a location first repoints every
 * referencing table to the placeholder location "(已删除)". A location flagged IsCsm_ is tied to a
 * cloud location through a contrast record, and a remote service may create that cloud location.
 * The GetReportData methods build print headers and lines from document tables joined with part
 * and partner data.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlOperator;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlClient;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AvailableStockOption;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnablePrintCurStock;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.EnableWHManage;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.finance.FinanceTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.ContrastStockcwEntity;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNo_AE;

/**
 * Prototype scope gives each lookup from the Spring context a fresh instance, so the handle and
 * dataIn/dataOut of one request are not shared with another.
 */
@Scope("prototype")
@Component
@LastModified(name = "李明", date = "2024-01-10")
public class TAppStockCW extends CustomService {

    /**
     * Returns the corporation's locations ordered by It_, narrowed by whichever optional head keys
     * are present. If nothing matches and neither OnlyEnabled nor stockcw was sent, it seeds a
     * default location. Each output row gets the display names of its creator and last updater,
     * plus the cloud mapping when the row is cloud-linked.
     */
    public boolean Download() {
        DataRow headIn = this.dataIn().head();

        // 查询仓别列表
        BuildQuery f = new BuildQuery(this);
        // The corporation filter is always applied, so one corporation never sees another's
        // locations even when no other key is sent.
        f.byField("CorpNo_", this.getCorpNo());
        // 如果前端发来仓别编号，则需根据仓别编号查询
        if (headIn.exists("CWCode_")) {
            // This filter is triggered by the key being present, not by its value. A head carrying
            // an empty CWCode_ therefore filters on an empty code and returns no real rows.
            f.byField("CWCode_", headIn.getString("CWCode_"));
        }
        // 只显示有效的仓别资料
        if (headIn.exists("OnlyEnabled")) {
            // Only the presence of OnlyEnabled matters. Any value, even false, limits the list to
            // rows whose Disable_ is false.
            f.byField("Disable_", false);
        }
        // 如果前端输入了查询条件，就要根据仓别、备注、仓库进行搜索
        if (headIn.exists("SearchText_")) {
            // The search text is applied across the code, remark and WHCode_ columns together, so
            // one input box can match any of the three.
            f.byLink(new String[]{"CWCode_", "Remark_", "WHCode_"}, headIn.getString("SearchText_"));
        }
        //执行SQL
        f.add("select * from %s ", "stockcwlist");
        // Ordering by It_ gives the user-defined display order that Append and Modify maintain
        // through It_.
        f.setOrderText("order by It_");
        MysqlQuery cdsTmp = f.open();

        // Seeding depends only on an empty result and the two absent flags. A search that matches
        // nothing also reaches this block, but orElseInsert adds the row only if a location named
        // "仓库" does not exist yet. The query has already run, so a freshly seeded row is not in
        // this response and shows up on the next call.
        if (!headIn.exists("OnlyEnabled") && !headIn.exists("stockcw") && cdsTmp.eof()) {
            // 如果用户没有仓库资料，系统将会自动添加初始仓库资料
            EntityOne.open(this, StockCWListEntity.class, "仓库").orElseInsert(item -> {
                item.setIt_(1);
                item.setStockState_(0);
                item.setCWCode_("仓库");
                item.setInUse_(true);
                item.setOutUse_(true);
                item.setDefault_(true);
                item.setTemp_(false);
                item.setDisable_(false);
                item.setNotScan_(false);
                item.setRemark_("");
                item.setStockState_(0);
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateKey_(Utils.newGuid());
            });
        }

        // 直接输出
        DataSet ds = this.dataOut().appendDataSet(cdsTmp);

        // Contrast records are looked up per row by location code through this batch cache rather
        // than by one query per row.
        BatchCache<ContrastStockcwEntity> contrast = EntityQuery.findBatch(this, ContrastStockcwEntity.class);
        ds.first();
        while (ds.fetch()) {
            String appUser = ds.getString("AppUser_");
            // Display names are resolved from the user cache and added as extra columns (AppName,
            // UpdateName) beside the raw user codes.
            ds.setValue("AppName", UserList.getName(appUser));
            String updateUser = ds.getString("UpdateUser_");
            ds.setValue("UpdateName", UserList.getName(updateUser));
            // Only cloud-linked rows get csm_corp_no_ and net_cw_code_. A cloud-linked row without
            // a contrast record keeps both columns unset.
            if (ds.getBoolean("IsCsm_")) {
                contrast.get(ds.getString("CWCode_")).ifPresent((i) -> {
                    ds.setValue("csm_corp_no_", i.getNet_corp_no_());
                    ds.setValue("net_cw_code_", i.getNet_cw_code_());
                });
            }
        }
        return true;
    }

    /**
     * 新增仓别
     */
    public boolean Append() throws DataException {
        // Everything below runs in one transaction. Any exception thrown before commit at the end
        // of the block means commit is never reached.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            // 1、添加前对是否启动私有云ERP同步进行判断，如果启动，则不允许执行该操作
            boolean syncErp = EnableSyncERP.isOn(this);
            // 来自ERP同步的请求跳过此检查
            if (dataIn().head().exists("SyncERPToVine")) {
                syncErp = false;
            }
            if (syncErp) {
                throw new DataValidateException("您已启动与ERP软件同步，不能再执行此操作！");
            }

            // 仓别
            String cwCode = headIn.getString("CWCode_");
            // An empty code is rejected before any write, so clearing the default flags or saving
            // the default option never happens for an invalid request.
            if ("".equals(cwCode)) {
                throw new DataValidateException("仓别名称不允许为空！");
            }
            boolean def = headIn.getBoolean("Default_");
            // When the new location is to be the default, all existing rows are first set to
            // non-default and the default-location option is saved. The insert below then leaves
            // this location as the only one flagged Default_.
            if (def) {
                // 清除原有默认仓别
                this.clearAllDef();
                this.WriteDefaultCWCode(cwCode);
            }

            // isPresentThrow stops with "already exists" when the code is taken. Otherwise
            // orElseInsert creates the row with the fields set in the lambda.
            StockCWListEntity cwEntity = EntityOne
                    .open(this, StockCWListEntity.class, cwCode)
                    .isPresentThrow(() -> new DataQueryException(String.format("仓别 %s 已经存在！", cwCode)))
                    .orElseInsert(item -> {
                        item.setCorpNo_(getCorpNo());
                        // An explicit It_ from the request wins. Otherwise getMaxIt puts the new
                        // row after the current maximum; for example, existing It_ values 1, 2 and
                        // 5 give 6.
                        item.setIt_(headIn.exists("It_") ? headIn.getInt("It_") : this.getMaxIt());
                        item.setCWCode_(cwCode);
                        item.setInUse_(true);
                        item.setOutUse_(true);
                        item.setDefault_(def);
                        item.setTemp_(false);
                        item.setStockState_(headIn.getInt("StockState_"));
                        item.setDisable_(headIn.getBoolean("Disable_"));
                        item.setNotScan_(headIn.getBoolean("NotScan_"));
                        // RepairedCW_ is read from the request as the enum, which is how a
                        // location is marked as a cloud location (RepairedCWEnum.云仓) on creation.
                        item.setRepairedCW_(headIn.getEnum("RepairedCW_", StockCWListEntity.RepairedCWEnum.class));
                        item.setRemark_(headIn.getString("Remark_"));
                        item.setGroup_(headIn.getString("Group_"));
                        item.setWayDays_(headIn.getInt("WayDays_"));
                        item.setLatestWayDays_(headIn.getInt("LatestWayDays_"));
                        item.setIsCsm_(headIn.getBoolean("IsCsm_"));
                        // Cost tracking is switched on for every new location. Modify later takes
                        // UseCost_ from the request instead.
                        item.setUseCost_(true);
                    });

            // Runs after the insert so the stored entity, with its final It_, Default_ and state,
            // is what gets sent to the cloud side. Nothing happens unless IsCsm_ is true.
            this.createCsmCwContrast(cwEntity, headIn.getString("csm_corp_no_"), headIn.getString("net_cw_code_"));
            // The code is echoed in the output head so the caller can select or refresh the new
            // row.
            this.dataOut().head()
                    .setValue("CWCode_", cwCode);
            tx.commit();
            return true;
        }
    }

    /**
     * Links a cloud-flagged location to a location at the cloud corporation. When no net code is
     * supplied, it generates one, asks the cloud corporation's service to create that location,
     * and stops on any failure. It then stores or updates the contrast record mapping the local
     * code to the cloud corporation and code. Non-cloud locations return at once.
     */
    private void createCsmCwContrast(StockCWListEntity entity, String csmCorpNo, String netCwCode) throws DataValidateException {
        if (!entity.getIsCsm_()) {
            return;
        }
        // The cloud corporation number is needed both for the remote call and for the contrast
        // record, so processing stops here when it is missing.
        DataValidateException.stopRun("云仓公司别不允许为空！", Utils.isEmpty(csmCorpNo));
        String cwCode = entity.getCWCode_();
        if (Utils.isEmpty(netCwCode)) {
            // A fresh row used only as the remote request. It is unrelated to the request head of
            // the calling method.
            DataRow headIn = new DataRow();
            //设置参数
            headIn.setValue("net_corp_no_", this.getCorpNo());
            //获取公司别+仓别编号作为云仓编号
            netCwCode = String.format("%s-%s", this.getCorpNo(), cwCode);
            //校验
            DataValidateException.stopRun("请精简一下仓别%s，生成云仓代码时过长", netCwCode.length() > 20);
            headIn.setValue("net_cw_code_", netCwCode);
            headIn.setValue("csm_cw_code_", entity.getCWCode_());
            headIn.setValue("default_", entity.getDefault_());
            headIn.setValue("it_", entity.getIt_());
            headIn.setValue("stock_state_", entity.getStockState_());
            headIn.setValue("repaired_cw_", entity.getRepairedCW_());
            // The remote side has no disable flag, so Disable_ is translated into its usage state:
            // disabled maps to 已停用 and enabled maps to 使用中.
            headIn.setValue("used_", entity.getDisable_() ? UsedEnum.已停用 : UsedEnum.使用中);
            headIn.setValue("remark_", entity.getRemark_());
            //呼叫服务
            ServiceSign svr = CsmServices.SvrStockCW.Append.callRemote(new RemoteToken(this, csmCorpNo), headIn);
            DataValidateException.stopRun(svr.message(), svr.isFail());
        }
        // 增加对照档
        DataRow rowIn = DataRow.of("net_corp_no_", csmCorpNo, "cw_code_", cwCode, "net_cw_code_", netCwCode);
        this.saveContrast(this, rowIn);
    }

    /**
     * 修改仓别
     */
    public boolean Modify() throws DataException {

        // Updates an existing location in one transaction. It applies the same default-location
        // handling as Append and refuses to disable a location that is cloud-sourced or still
        // holds stock this month.
        try (Transaction tx = new Transaction(this)) {
            // 读取前端传来的数据
            DataRow headIn = this.dataIn().head();
            // 仓别编号
            String cwCode = headIn.getString("CWCode_");
            // An empty code fails before the default flags are touched.
            if ("".equals(cwCode)) {
                throw new DataValidateException("仓别名称不允许为空！");
            }

            boolean def = headIn.getBoolean("Default_");
            // Setting Default_ clears every other row's default flag and saves the option. Sending
            // Default_ false only unflags this row and leaves the saved option unchanged.
            if (def) {
                // 清除原有默认仓别
                this.clearAllDef();
                this.WriteDefaultCWCode(cwCode);
            }

            EntityOne<StockCWListEntity> query = EntityOne.open(this, StockCWListEntity.class, cwCode);
            // Unlike Append, the location must already exist; a missing one stops with "does not
            // exist".
            StockCWListEntity entity = query.getElseThrow(
                    () -> new DataQueryException(String.format("仓别 %s 不存在！", cwCode)));

            // These checks run only when the row goes from enabled to disabled. Re-sending an
            // already disabled row, or enabling one, skips them.
            if (entity.getDisable_() != headIn.getBoolean("Disable_") && headIn.getBoolean("Disable_")) {
                // A cloud-sourced location can be disabled only by a request that sets isAsync, so
                // a manual request from a user is refused.
                if (entity.getRepairedCW_() == StockCWListEntity.RepairedCWEnum.云仓 && !headIn.getBoolean("isAsync")) {
                    throw new DataValidateException(String.format("仓库库别 %s 为云仓库别，不允许手动停用！", cwCode));
                }
                // 检查本月该仓别是否存在库存不为零的商品
                if (existsNonZeroStock(cwCode)) {
                    throw new DataValidateException(String.format("仓库仓别 %s 存在数量不为零的商品，不允许停用！", cwCode));
                }
            }

            // The lambda edits the loaded entity. get() returns the stored result that
            // createCsmCwContrast needs.
            StockCWListEntity cwEntity = query.update(item -> {
                item.setCorpNo_(this.getCorpNo());
                // It_ is taken as sent, without getMaxIt, so the caller controls reordering. A
                // request without It_ writes whatever getInt returns for a missing field.
                item.setIt_(headIn.getInt("It_"));
                Integer oldStockState = item.getStockState_();
                int newStockState = headIn.getInt("StockState_");
                // Only a real change to the negative-stock control value is logged, at the
                // one-year history level. For example, a change from 0 to 1 records "<user> ...
                // 从0修改为1".
                if (newStockState != oldStockState) {
                    String tempStr = String.format("%s 在商品库别维护，将负数管控选项从%s修改为%s", getUserCode(), oldStockState, newStockState);
                    HistoryLevel.Year1.append(this, tempStr);
                    item.setStockState_(headIn.getInt("StockState_"));
                }
                item.setDefault_(def);
                item.setDisable_(headIn.getBoolean("Disable_"));
                item.setNotScan_(headIn.getBoolean("NotScan_"));
                item.setUseCost_(headIn.getBoolean("UseCost_"));
                item.setRemark_(headIn.getString("Remark_"));
                // CWAccount_ is left unchanged when the update comes from ERP sync, so sync
                // traffic does not overwrite the account set in this system.
                if (!headIn.hasValue("SyncERPToVine")) {
                    item.setCWAccount_(headIn.getString("CWAccount_"));
                }
                item.setGroup_(headIn.getString("Group_"));
                item.setWayDays_(headIn.getInt("WayDays_"));
                item.setLatestWayDays_(headIn.getInt("LatestWayDays_"));
                // RepairedCW_ is overwritten only when the request carries a value, which keeps a
                // location's cloud marking when a client omits the field.
                if (headIn.hasValue("RepairedCW_")) {
                    item.setRepairedCW_(headIn.getEnum("RepairedCW_", StockCWListEntity.RepairedCWEnum.class));
                }
            }).get();

            // The contrast step runs on every modify of a cloud-linked row. Without a net_cw_code_
            // in the request, it takes the generate-and-create-remotely path in
            // createCsmCwContrast.
            this.createCsmCwContrast(cwEntity, headIn.getString("csm_corp_no_"), headIn.getString("net_cw_code_"));
            tx.commit();
            return true;
        }
    }

    /**
     * 删除仓别
     */
    public boolean Delete() throws DataException {
        // Deletes a location after repointing all its references to the placeholder. Everything
        // runs in one transaction, and the row is removed only after the references have moved.
        try (Transaction tx = new Transaction(this)) {
            // 读取前端传来的数据
            DataRow headIn = this.dataIn().head();
            // 仓别编号
            String cwCode = headIn.getString("CWCode_");
            if ("".equals(cwCode)) {
                throw new DataValidateException("仓别名称不允许为空！");
            }
            // The placeholder location receives the references of every deleted location, so it
            // can never be deleted itself.
            if ("(已删除)".equals(cwCode)) {
                // 用于承接已删除仓别的仓别无法删除
                throw new DataValidateException("此仓别不允许删除！");
            }
            // 查询出要删除的记录，如果有数则删除；如果无数据则提示仓别不存在
            EntityOne<StockCWListEntity> cdsTmp = EntityOne.open(this, StockCWListEntity.class, cwCode);
            // Checking existence first gives a clear "does not exist" message instead of silently
            // deleting nothing.
            if (cdsTmp.isEmpty()) {
                throw new DataQueryException(String.format("仓别 %s 不存在！", cwCode));
            }

            // 检查本月该仓别是否存在库存不为零的商品
            if (existsNonZeroStock(cwCode)) {
                throw new DataValidateException(String.format("仓库仓别 %s 存在数量不为零的商品，不允许删除！", cwCode));
            }

            // References in the document and stock tables are moved to "(已删除)" before the row
            // goes, so existing documents keep pointing at an existing location.
            if (!updateCWCode(cwCode)) {
                throw new DataValidateException("仓别删除失败！");
            }
            // Removes the location row itself. updateCWCode skips stockcwlist, so this is the step
            // that actually deletes it.
            cdsTmp.delete();
            tx.commit();
            return true;
        }
    }

    /**
     * Tests whether any part at this location has non-zero stock in the current year-month. It
     * joins StockNum to PartInfo on corporation and part code and keeps only parts with UPControl_
     * of 0 or more, so parts with a negative UPControl_ never block. It returns true as soon as
     * one such row exists.
     */
    private boolean existsNonZeroStock(String cwCode) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select sn.* from %s sn inner join %s pi on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_",
                "StockNum", "PartInfo");
        query.addWhere()
                .eq("sn.CorpNo_", this.getCorpNo())
                .eq("sn.YM_", new Datetime().getYearMonth())
                .eq("sn.CWCode_", cwCode)
                .build();
        // Stock_<>0 counts negative balances as well, so a location at -2 is treated as holding
        // stock.
        query.add("and sn.Stock_<>0 and pi.UPControl_>=0");
        // The rows are only tested for existence and never edited, so a read-only open is enough.
        query.openReadonly();
        return !query.eof();
    }

    /**
     * Quotes a name as a MySQL identifier: it wraps the name in backticks and doubles any backtick
     * inside it. For example, TranB2H becomes `TranB2H` and a``b stays one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * Returns one part's master data and its total and available stock in the head, plus one row
     * per enabled location showing that location's stock this month. Rows can be narrowed by code
     * text and by RepairedCW_. An empty part code or an unknown part stops processing.
     */
    public boolean Display() throws DataValidateException, PartNotFindException {
        // 获取读取数据
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空", "".equals(partCode));
        PartinfoEntity item = EntityQuery
                .findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        dataOut().head().setValue("Brand_", item.getBrand_());
        dataOut().head().setValue("Desc_", item.getDesc_());
        dataOut().head().setValue("Spec_", item.getSpec_());
        dataOut().head().setValue("ReadmeUrl_", item.getReadmeUrl_());
        dataOut().head().setValue("Unit_", item.getUnit_());
        dataOut().head().setValue("InUP_", item.getInUP_());
        dataOut().head().setValue("CWCode_", item.getCWCode_());
        // UseLotNumber_ is sent only to the single corporation with number 224023. Other
        // corporations never see the field.
        if ("224023".equals(getCorpNo())) {
            dataOut().head().setValue("UseLotNumber_", item.getUseLotNumber_());
        }

        // These head totals come from GetStockTotal for the whole corporation, independent of the
        // per-location rows below.
        double num = GetStockTotal.getStockNum(this, this.getCorpNo(), partCode);
        dataOut().head().setValue("Stock_", num);
        double avaiNum = GetStockTotal.getAvaiNum(this, this.getCorpNo(), partCode);
        dataOut().head().setValue("AvaiStock_", avaiNum);

        // 获取仓库明细库存
        String searchText = headIn.getString("SearchText_");
        MysqlQuery cdsView = new MysqlQuery(this);
        cdsView.add("select sn.CWCode_,sn.Stock_,sn.AvaiStock_,sl.RepairedCW_");
        cdsView.add("from %s sn", "StockNum");
        cdsView.add(
                "inner join %s sl on sl.CorpNo_=sn.CorpNo_ and sl.CWCode_=sn.CWCode_ and sl.Disable_=0", "stockcwlist");
        cdsView.add("where sn.CorpNo_='%s' and sn.PartCode_='%s' and sn.YM_=%s", getCorpNo(), partCode,
                new Datetime().getYearMonth());
        if (!"".equals(searchText)) {
            // The doubled percent signs survive String.format as single ones, giving a contains
            // match; for example, "A" becomes like '%A%'.
            cdsView.add("and sn.CWCode_ like '%%%s%%'", searchText);
        }

        if (headIn.hasValue("RepairedCW_")) {
            // The filter applies only when RepairedCW_ has a value, so a client can ask for
            // cloud-sourced or ordinary locations alone.
            cdsView.add("and sl.RepairedCW_=%s", headIn.getInt("RepairedCW_"));
        }

        cdsView.add("order by sn.CWCode_");
        cdsView.open();

        cdsView.first();
        while (cdsView.fetch()) {
            dataOut().append();
            dataOut().setValue("CWCode_", cdsView.getString("CWCode_"));
            dataOut().setValue("Stock_", cdsView.getDouble("Stock_"));
            dataOut().setValue("AvaiStock_", cdsView.getDouble("AvaiStock_"));
            dataOut().setValue("RepairedCW_", cdsView.getInt("RepairedCW_"));
            // Marks the row whose code equals the part's own CWCode_ set in the head above. If the
            // part's location is A1, only the A1 row gets true.
            dataOut().setValue("Default_", cdsView.getString("CWCode_").equals(dataOut().head().getString("CWCode_")));
        }

        return true;
    }

    /**
     * 已停用，请改用库存调整单
     */
    public boolean UpdateNums() throws WorkingException {
        // Always throws, so old clients get a message pointing them to the stock adjustment
        // document.
        throw new WorkingException("此功能不再支持，请使用库存调整单");
    }

    /**
     * 按仓别批量调整商品库存数量
     */
    public boolean UpdateNum_WHCode() throws ServiceException, DataException {
        // Sets stock counts for a list of parts at the location in WHCode_. Each request row gives
        // the target quantity, and appendFromCW records the difference from this month's StockNum
        // balance on today's adjustment document. Lot-numbered and virtual parts stop the whole
        // request before commit.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            TVirtualProduct vp = new TVirtualProduct();
            // isFinish on this passport decides whether the generated adjustment is final, meaning
            // posted to the stock books right away, or left as a draft.
            PassportRecord ps = new PassportRecord(this, "stock.tran.ha");
            boolean isFnl = ps.isFinish();
            String whCode = headIn.getString("WHCode_");
            String remark = headIn.getString("Remark_");
            // 查询当前仓别的本月库存
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // The request's part codes narrow the balance query. With no request rows, the IN
            // filter is skipped, but the loop below then has nothing to process.
            List<String> list = dataIn.records().stream()
                    .map(data -> data.getString("PartCode_"))
                    .collect(Collectors.toList());
            cdsTmp.add("select CWCode_,Stock_,PartCode_ from %s", "StockNum");
            SqlWhere where = cdsTmp.addWhere();
            where.eq("CorpNo_", this.getCorpNo())
                    .eq("YM_", new Datetime().getYearMonth());

            // 如果有商品，需要用这个条件来查询
            if (!list.isEmpty()) {
                where.in("PartCode_", list);
            }
            where.eq("CWCode_", whCode)
                    .build();
            cdsTmp.open();

            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String desc = dataIn.getString("Desc_");
                String spec = dataIn.getString("Spec_");
                // 启用批号管理的商品需使用盘点单进行盘点
                if (Application.getBean(this, LotNo_AE.class).isUseLotNo(this, partCode)) {
                    throw new DataValidateException(String.format("商品 [%s，%s]%s已启用批号管理，请使用盘点单进行盘点！", desc, spec, partCode));
                }
                double stock = dataIn.getDouble("Stock_");
                String unit = dataIn.getString("Unit_");
                String deptCode = dataIn.getString("DeptCode_");
                double inUP = dataIn.getDouble("InUP_");
                // Virtual parts hold no real stock and are refused for the same reason.
                if (vp.IsVirtual(partCode)) {
                    throw new DataValidateException("不允许对虚拟商品进行盘点！");
                }

                // 已有库存档时只调整差额，数量相同则跳过
                if (cdsTmp.locate("PartCode_", partCode)) {
                    // An unchanged quantity writes nothing. For example, a balance of 10 and a
                    // target of 7 adjusts by 7 - 10 = -3 and passes 7 as the new stock.
                    if (cdsTmp.getDouble("Stock_") != stock) {
                        this.appendFromCW(partCode, desc, spec, unit, whCode, deptCode, inUP, stock - cdsTmp.getDouble("Stock_"), stock, 1, remark, isFnl);
                    }
                } else {
                    // 新增到仓库
                    this.appendFromCW(partCode, desc, spec, unit, whCode, deptCode, inUP, stock, stock, 1, remark, isFnl);
                }
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Static lookup of the default location for any handle. It falls back to the first row
     * returned and replaces it with the first row flagged Default_. It throws when the corporation
     * has no locations at all.
     */
    public static String GetDefaultCW(IHandle handle) throws DataQueryException {
        String Result = "";
        // 获取默认仓别
        MysqlQuery ds = new MysqlQuery(handle);
        // The query has no ORDER BY, so which row counts as first for the fallback depends on the
        // database's row order.
        ds.add("select * from %s where CorpNo_=N'%s'", "stockcwlist", handle.getCorpNo());
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException("无法取得默认的仓别");
        }

        // 先假定第一笔仓库档为默认仓别，这样在找不到其它记录的情况下就已经有数
        Result = ds.getString("CWCode_");
        // 然后再查数据表，找出是否有被列上默认仓别的记录
        while (!ds.eof()) {
            // 如果有列为默认仓别的，那么就用它
            if (ds.getBoolean("Default_")) {
                Result = ds.getString("CWCode_");
                break;
            }
            ds.next();
        }
        return Result;
    }

    /**
     * Lists only the codes of enabled locations in display order, for pickers that need codes and
     * nothing else.
     */
    public boolean GetPartCWList() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CWCode_ from %s where CorpNo_='%s' and Disable_=0", "stockcwlist", this.getCorpNo());
        ds.add("order by It_");
        ds.openReadonly();

        this.dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * 进仓通知单打印报表服务
     */
    @Description("进仓通知单打印报表服务")
    public boolean GetReportData1() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.ShortName_,h.WHCode_,");
        cdsTmp.add("h.ManageNo_,h.Remark_,h.AppUser_,h.RecCode_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        // The supplier join is an inner join, so a document whose supplier row is missing yields
        // no head at all.
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            String RecCode;
            // The receiver defaults to the supplier when RecCode_ is empty. Contact, address and
            // phone are then read from supinfo under that code.
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                RecCode = cdsTmp.getString("RecCode_");
            } else {
                RecCode = cdsTmp.getString("SupCode_");
            }
            cdsAddr.add(
                    "select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_=N'%s' and Code_=N'%s'",
                    "supinfo", this.getCorpNo(), RecCode);
            cdsAddr.open();
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", RecCode);
            cdsTranH.setValue("RecName", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("OurCorpName_", app.getCorpName());
            cdsTranH.setValue("AppUser_", UserList.getName(cdsTmp.getString("AppUser_")));
        }
        // The same query object is cleared and reused for the detail lines.
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Num1_,b.SpareNum_,b.PurNo_,b.PurIt_,");
        cdsTmp.add("pi.Brand_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,pi.Remark_ as StContName_");
        cdsTmp.add("from %s b", "TranA2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", this.getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        cdsTranB.appendDataSet(cdsTmp);
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            // A line whose spare quantity equals its whole quantity and is positive is a gift. For
            // example, Num_ 5 with SpareNum_ 5 gets the prefix; SpareNum_ 2 does not.
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTranB.getString("Remark_"));
            }
            // Stock_ is the total stock for the corporation, not the stock at this document's
            // location.
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTranB.getString("PartCode_")));
            cdsTranB.next();
        }

        return true;
    }

    /**
     * 出仓通知单打印报表服务
     */
    public boolean GetReportData2() {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,c.ShortName_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.RecCode_,h.WHCode_");
        cdsTmp.add("from %s h", "TranB2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            String RecCode;
            // Without a receiver code, contact details come from the customer itself.
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                RecCode = cdsTmp.getString("RecCode_");
            } else {
                RecCode = cdsTmp.getString("CusCode_");
            }
            cdsAddr.add(
                    "select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_=N'%s' and Code_=N'%s'",
                    "cusinfo", this.getCorpNo(), RecCode);
            cdsAddr.open();
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SupCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("SupName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecCode_", RecCode);
            cdsTranH.setValue("RecName", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("Tel_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("OurCorpName_", app.getCorpName());
            // The printing user is resolved through the user cache by user code, whereas the other
            // reports take the session's user name.
            cdsTranH.setValue("PrintUser_", UserList.getName(this.getUserCode()));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Num1_,b.SpareNum_,");
        cdsTmp.add("pi.Brand_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,pi.Remark_ as StContName_");
        cdsTmp.add("from %s b", "TranB2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", this.getCorpNo(), headIn.getString("TBNo_"));
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        cdsTranB.appendDataSet(cdsTmp);
        cdsTranB.first();
        // The same gift and corporation-wide stock rules as the inbound report apply to every
        // line.
        while (!cdsTranB.eof()) {
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTranB.getString("Remark_"));
            }
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTranB.getString("PartCode_")));
            cdsTranB.next();
        }
        return true;
    }

    /**
     * 配货单打印报表服务
     */
    public boolean GetReportData3() {
        DataRow headIn = this.dataIn().head();
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        MysqlQuery cdsAddr = new MysqlQuery(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();
        String BCNo = headIn.getString("TBNo_");

        cdsTmp.add("select h.TBDate_,h.TBNo_,h.SupCode_,c.ShortName_,h.RecCode_,");
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.WHCode_,h.SalesCode_,h.AppDate_");
        cdsTmp.add("from %s h", "TranA2H");
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.SupCode_=c.Code_", "supinfo");
        cdsTmp.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), BCNo);
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            String RecCode;
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                RecCode = cdsTmp.getString("RecCode_");
            } else {
                RecCode = cdsTmp.getString("SupCode_");
            }
            cdsAddr.add(
                    "select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s where CorpNo_=N'%s' and Code_=N'%s'",
                    "supinfo", this.getCorpNo(), RecCode);
            cdsAddr.open();
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("SupCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            // The landline is preferred, and the mobile number is used only when Tel1_ is empty.
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            // 输出打印人
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", UserList.getName(salesCode));
            cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Num1_,b.SpareNum_,");
        cdsTmp.add("pi.Brand_,pi.BoxUnit_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,pi.DefaultCW_");
        cdsTmp.add("from %s b", "TranA2B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", this.getCorpNo(), BCNo);
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        cdsTranB.appendDataSet(cdsTmp);
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            // 批号显示只需要显示前半部分
            String lotNo = cdsTranB.getString("LotNo_");
            if (!Utils.isEmpty(lotNo)) {
                cdsTranB.setValue("LotNo_", lotNo.split("`")[0]);
            }
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0) {
                cdsTranB.setValue("Remark_", "赠品  " + cdsTranB.getString("Remark_"));
            }
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), cdsTranB.getString("PartCode_")));
            cdsTranB.next();
        }

        return true;
    }

    /**
     * 销售发货通知单服务
     */
    public boolean GetReportData4() {
        DataRow headIn = this.dataIn().head();
        TVirtualProduct vp = new TVirtualProduct();
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        String recCode = "";
        String tableName = headIn.getString("Table_");
        // 出仓通知单打印时显示当前库存
        boolean allowPrint = EnablePrintCurStock.isOn(this);
        boolean avaiStockOption = AvailableStockOption.isOn(this);
        String bcNo = headIn.getString("TBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBDate_,h.TBNo_,h.CusCode_,h.RecCode_,c.ShortName_,h.WHCode_,");
        // The header table is Table_ plus "H" in backtick quoting; for example, "TranB2" gives
        // `TranB2H`. The detail query below uses the "B" table of the same family.
        cdsTmp.add("h.ManageNo_,h.AppUser_,h.Remark_,h.SalesCode_,h.AppDate_ from %s h", quoteIdentifier(tableName + "H"));
        cdsTmp.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "cusinfo");
        // The corporation and document number go through the where builder rather than string
        // formatting.
        cdsTmp.addWhere()
                .eq("h.CorpNo_", this.getCorpNo())
                .eq("h.TBNo_", bcNo)
                .build();
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            if (!"".equals(cdsTmp.getString("RecCode_"))) {
                recCode = cdsTmp.getString("RecCode_");
            } else {
                recCode = cdsTmp.getString("CusCode_");
            }
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select ShortName_, Contact_,Address_,Mobile_,Tel1_ from %s", "cusinfo");
            cdsAddr.add("where CorpNo_=N'%s' and Code_=N'%s'", this.getCorpNo(), recCode);
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cdsTmp.getString("ShortName_"));
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            String salesCode = cdsTmp.getString("SalesCode_");
            cdsTranH.setValue("SalesName", UserList.getName(salesCode));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            cdsTranH.setValue("CorpName_", app.getCorpName());
            cdsTranH.setValue("AppDate_", cdsTmp.getDatetime("AppDate_"));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
        }

        cdsTmp.clear();
        cdsTmp.add(
                "select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Num1_,b.SpareNum_,pi.UPControl_,");
        // The line's own location is aliased as WHCode_ so the per-location availability lookup
        // below can read it.
        cdsTmp.add("pi.Brand_,pi.BoxUnit_,b.Desc_,b.Spec_,b.Unit_,b.Remark_,pi.CWCode_,b.CWCode_ as WHCode_,");
        cdsTmp.add("pi.Volume_,pi.Weight_,b.ManageNo_,");
        cdsTmp.add("pi.DefaultCW_,b.CurStock_ from %s b", quoteIdentifier(tableName + "B"));
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .eq("b.TBNo_", bcNo)
                .build();
        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        // 明细资料
        cdsTranB.appendDataSet(cdsTmp);
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            if (cdsTranB.getDouble("SpareNum_") == cdsTranB.getDouble("Num_") && cdsTranB.getDouble("SpareNum_") > 0) {
                // 赠品
                cdsTranB.setValue("Remark_", "赠品  " + cdsTranB.getString("Remark_"));
            }
            // 数量及单位
            cdsTranB.setValue("NumAndUnit",
                    Utils.formatFloat("0.####", cdsTranB.getDouble("Num_")) + " " + cdsTranB.getString("Unit_"));
            if (allowPrint) {
                // With the available-stock option on, corporations in the CustomerGZJewelryList
                // get availability at the line's own location, and all others get the
                // corporation-wide figure. With the option off, the value stored on the line at
                // saving is used.
                if (avaiStockOption) {
                    if (CustomerList.CustomerGZJewelryList().contains(this.getCorpNo())) {
                        cdsTranB.setValue("Stock_", GetStockDetail.getAvaiNum(this, cdsTranB.getString("PartCode_"), cdsTranB.getString("WHCode_")));
                    } else {
                        cdsTranB.setValue("Stock_", GetStockTotal.getAvaiNum(this, this.getCorpNo(), cdsTranB.getString("PartCode_")));
                    }
                } else {
                    cdsTranB.setValue("Stock_", cdsTranB.getDouble("CurStock_"));
                }
            } else {
                if (avaiStockOption) {
                    if (CustomerList.CustomerGZJewelryList().contains(this.getCorpNo())) {
                        cdsTranB.setValue("Stock_", GetStockDetail.getAvaiNum(this, cdsTranB.getString("PartCode_"), cdsTranB.getString("WHCode_")));
                    } else {
                        cdsTranB.setValue("Stock_", GetStockTotal.getAvaiNum(this, this.getCorpNo(), cdsTranB.getString("PartCode_")));
                    }
                } else {
                    cdsTranB.setValue("Stock_", cdsTranB.getDouble("CurStock_"));
                }
            }
            cdsTranB.next();
        }
        // 过滤虚拟商品
        if (this.getCorpNo().equals("132009")) {
            cdsTranB.first();
            while (!cdsTranB.eof()) {
                if (vp.IsVirtual(cdsTranB.getString("PartCode_"))) {
                    cdsTranB.delete();
                    continue;
                }
                cdsTranB.next();
            }
            cdsTranB.first();
        }
        cdsTranB.first();
        // When the option is on, lines are sorted by the part's default location and It_ is
        // renumbered 1, 2, 3 in that order. For example, lines whose default locations are B and A
        // print A as 1.
        if (CorpConfig.showPartDefaultCW(this)) {
            cdsTranB.setSort("DefaultCW_");
            while (cdsTranB.fetch()) {
                // 序号
                cdsTranB.setValue("It_", cdsTranB.recNo());
            }
        }
        return true;
    }

    /**
     * 出货通知单打印报表服务
     */
    @Description("出货通知单打印报表服务")
    public boolean GetReportData5() throws DataValidateException, ServiceExecuteException, CusNotFindException {
        // 获取读取数据
        DataRow headIn = this.dataIn().head();
        String str = "", recCode = "", accountBank = "";
        ReportOptions app = new ReportOptions(this);
        MysqlQuery cdsPrc = new MysqlQuery(this);
        boolean enableWHManage = EnableWHManage.isOn(this);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        String tbNo = headIn.getString("TBNo_");
        String tb = headIn.getString("TB_");
        if ("".equals(tb)) {
            // Without TB_, the document type is taken from the start of the document number with
            // Utils.copy(tbNo, 1, 2) and then compared with the OD and MK names below.
            tb = Utils.copy(tbNo, 1, 2);
        }
        // 销售单单头
        MysqlQuery ds = new MysqlQuery(this);
        ds.add(
                "select TBDate_,TBNo_,CusCode_,RecCode_,ManageNo_,Remark_,PayType_,UpDateUser_,UpdateDate_,DeptCode_,");
        ds.add("AppUser_,AppDate_,SalesCode_,WHCode_,TOriAmount_,CashAmount_,BankName_,BankAmount_,FastCorpNo_,");
        ds.add("Currency_,FastAmount_,MakeDate_");
        ds.add("from %s", "OrdH");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();

        TUserUPControl upControl = null;
        if (!ds.eof()) {
            // The customer must exist in the cache, otherwise CusNotFindException is thrown. Its
            // outbound price level decides through ReportOptions whether prices are hidden.
            CusInfoEntity.OutUPLevelEnum outUPLevel = cl.get(ds.getString("CusCode_"))
                    .orElseThrow(() -> new CusNotFindException(ds.getString("CusCode_")))
                    .getOutUPLevel_();
            upControl = app.getUpControl(outUPLevel);
            String bankName = ds.getString("BankName_");
            if (!"".equals(ds.getString("RecCode_"))) {
                recCode = ds.getString("RecCode_");
            } else {
                recCode = ds.getString("CusCode_");
            }
            // 读取银行帐号
            MysqlQuery cdsBank = new MysqlQuery(this);
            // The bank line prints the account text stored for the bank name. When no bank row
            // matches, the name itself is printed.
            cdsBank.add("select AccountBank_ from %s where CorpNo_='%s' and Name_='%s'", "scmbank", this.getCorpNo(),
                    bankName);
            cdsBank.open();
            if (!cdsBank.eof()) {
                // 取开户行及帐号
                accountBank = cdsBank.getString("AccountBank_");
            } else {
                // 找不到银行资料时直接使用银行名称
                accountBank = bankName;
            }
            // 获取收货人相关信息
            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select Contact_,Address_,Mobile_,Tel1_,ShortName_ from %s", "cusinfo");
            cdsAddr.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), recCode);
            cdsAddr.open();

            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TBDate_", ds.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", ds.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", ds.getString("CusCode_"));
            cdsTranH.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("CusCode_")));
            cdsTranH.setValue("RecCode_", recCode);
            cdsTranH.setValue("RecName_", cdsAddr.getString("ShortName_"));
            cdsTranH.setValue("DeptCode_", ds.getString("DeptCode_"));

            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, ds.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);

            cdsTranH.setValue("ReceiveDate_", ds.getFastDate("MakeDate_"));
            cdsTranH.setValue("ManageNo_", ds.getString("ManageNo_"));
            cdsTranH.setValue("WHCode_", ds.getString("WHCode_"));
            cdsTranH.setValue("Remark_", ds.getString("Remark_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            //单据上同时打印供应商信息
            if ("131001".equals(this.getCorpNo()) || "912004".equals(this.getCorpNo())) {
                MysqlQuery cdsSup = new MysqlQuery(this);
                cdsSup.add("select ShortName_,Contact_,Address_,Tel1_,Mobile_ from %s", "supinfo");
                cdsSup.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), ds.getString("DeptCode_"));
                cdsSup.open();
                if (!cdsSup.eof()) {
                    cdsTranH.setValue("SupAddress_", cdsSup.getString("Address_"));
                    cdsTranH.setValue("SupContact_", cdsSup.getString("Contact_"));
                    if (!"".equals(cdsSup.getString("Tel1_"))) {
                        cdsTranH.setValue("SupTel1_", cdsSup.getString("Tel1_"));
                    } else {
                        cdsTranH.setValue("SupTel1_", cdsSup.getString("Mobile_"));
                    }
                }
            } else {
                cdsTranH.setValue("SupAddress_", "").setValue("SupContact_", "").setValue("SupTel1_", "");
            }
            // 优先打印固话，没有固话则打印手机
            if (!"".equals(cdsAddr.getString("Tel1_"))) {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            } else {
                cdsTranH.setValue("Tel1_", cdsAddr.getString("Mobile_"));
            }
            cdsTranH.setValue("PrintUser_", this.getSession().getUserName());
            // 取公司名称
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String salesCode = ds.getString("SalesCode_");
            cdsTranH.setValue("SalesName", UserList.getName(salesCode));
            // 未隐藏单价时显示付款明细
            if (upControl != TUserUPControl.upHide) {
                // 依据付款方式显示付款明细
                if (ds.getInt("PayType_") == 0) {
                    str = String.format("现金付款 %s 元,  ", Utils.formatFloat("#,##0.00", ds.getDouble("TOriAmount_")));
                } else {
                    if (ds.getDouble("CashAmount_") != 0) {
                        str = String.format("现金付款 %s 元, ", Utils.formatFloat("#,##0.00", ds.getDouble("CashAmount_")));
                    } else {
                        str = "";
                    }
                }
                if (ds.getDouble("BankAmount_") != 0) {
                    str = str + String.format("%s支付 %s 元, ", accountBank,
                            Utils.formatFloat("#,##0.00", ds.getDouble("BankAmount_")));
                }
                // A collection line is added only when both a collecting party and a non-zero
                // amount are set. The party's short name comes from the customer cache.
                if (!"".equals(ds.getString("FastCorpNo_")) && ds.getDouble("FastAmount_") != 0) {
                    str = str + String.format("%s代收 %s 元, ",
                            cl.getOrDefault(CusInfoEntity::getShortName_, ds.getString("FastCorpNo_")),
                            Utils.formatFloat("#,##0.00", ds.getDouble("FastAmount_")));
                }
                // The receivable balance is printed with its sign reversed, and zero is kept as 0
                // so it never prints as -0.00. For example, 350 prints as -350.00.
                double endAmount = FinanceTools.getAREndAmount(this, ds.getString("CusCode_"), ds.getString("Currency_"));
                // 显示支付明细
                cdsTranH.setValue("PayType",
                        str + "累计余款：" + Utils.formatFloat("#,##0.00", endAmount == 0 ? 0 : -endAmount) + " 元");

                // 查询该客户的欠款余额、优惠券、未回款资金
                if ("212012".equals(this.getCorpNo())) {
                    DataRow headOut = TradeServices.TAppTranOD.getCusOweAmount
                            .callLocal(this, DataRow.of("CusCode_", cdsTranH.getString("CusCode_"))).getHeadOutElseThrow();
                    cdsTranH.setValue("OweAmount", headOut.getDouble("OweAmount"));
                    cdsTranH.setValue("CouponAmount_", headOut.getDouble("CouponAmount_"));
                    cdsTranH.setValue("ARAmount_", headOut.getDouble("ARAmount_"));
                }
            } else {
                // 金额不显示
                cdsTranH.setValue("PayType", "").setValue("PayTotal", 0);
            }
            // 经手人
            String appUser = ds.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            // 审核人
            String updateUser = ds.getString("UpdateUser_");
            cdsTranH.setValue("UpdateUser_", UserList.getName(updateUser));
            // 制单时间
            cdsTranH.setValue("AppDate_", ds.getDatetime("AppDate_"));
        }

        ds.clear();
        // The CWCode_ column on the lines is the part's default location, not the location
        // recorded on the order line.
        ds.add("select b.TBNo_,b.It_,b.PartCode_,b.Num_,b.Num1_,b.Unit1_,b.MakeNum_,b.SpareNum_,b.CurStock_,pi.Remark_ as PRemark,");
        ds.add("pi.Brand_,b.Desc_,b.Spec_,b.OriUP_,b.OriAmount_,b.Unit_,b.Remark_,pi.DefaultCW_ as CWCode_,pi.ListUP_");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
        ds.add("order by b.It_");
        ds.open();

        // 明细资料
        while (ds.fetch()) {
            cdsTranB.append();
            // Only the listed fields are copied. Num_ is filled below, and only for the OD and MK
            // types.
            cdsTranB.current().copyValues(ds.current(), new String[]{"TBNo_", "It_", "PartCode_", "SpareNum_",
                    "Brand_", "CurStock_", "Desc_", "Spec_", "Unit_", "Remark_", "CWCode_", "Unit1_", "OriUP_",
                    "OriAmount_"});
            // A sales order prints its ordered quantity, and a manufacturing type prints MakeNum_.
            // Any other type leaves Num_ unset.
            if (tb.equals(TBType.OD.name())) {
                // 显示销售数
                cdsTranB.setValue("Num_", ds.getDouble("Num_"));
            } else if (tb.equals(TBType.MK.name())) {
                // 显示制令数
                cdsTranB.setValue("Num_", ds.getDouble("MakeNum_"));
            }
            if (ds.getDouble("SpareNum_") == ds.getDouble("Num_") && ds.getDouble("SpareNum_") > 0) {
                // 赠品
                cdsTranB.setValue("Remark_", "赠品：" + ds.getString("Remark_"));
            }
            // Corporation 184022 prints the market list price instead of the order price.
            if ("184022".equals(this.getCorpNo())) {
                // 显示市场报价
                cdsTranB.setValue("OriUP_", ds.getDouble("ListUP_"));
            }
            // Price hiding runs after the override above, so hidden prices always print as 0.
            if (upControl == TUserUPControl.upHide) {
                cdsTranB.setValue("OriUP_", 0).setValue("OriAmount_", 0);
            }
            // 仓库库存
            if (enableWHManage) {
                // 存在仓库管理情况
                cdsPrc.clear(); // 清空记录集，重新调用存储过程
                // The stored procedure is called once per line with the head's WHCode_. It returns
                // the stock at that location and a text of the other locations' stock.
                cdsPrc.add("call getCWDetail2 (N'%s', N'%s', N'%s')", this.getCorpNo(), ds.getString("PartCode_"),
                        cdsTranH.getString("WHCode_"));
                cdsPrc.open();
                // 取指定仓库库存
                cdsTranB.setValue("CWStock_", cdsPrc.getDouble("CWStock_"));
                // 取其它仓库库存
                cdsTranB.setValue("CWOther_", cdsPrc.getString("CWOther_"));
            } else {
                cdsTranB.setValue("CWStock_", 0);
                cdsTranB.setValue("CWOther_", "");
            }
            // 显示包装单位
            cdsTranB.setValue("PackageNum_", ds.getDouble("Num1_"));
            // 判断此商品的当前库存
            cdsTranB.setValue("Stock_", GetStockTotal.getStockNum(this, this.getCorpNo(), ds.getString("PartCode_")));
            // 让CWCode_=商品档案“备注“
            if ("184022".equals(this.getCorpNo())) {
                // Corporation 184022 also prints the part's remark in the location column.
                cdsTranB.setValue("CWCode_", ds.getString("PRemark"));
            }
            cdsTranB.post();
        }
        return true;

    }

    /**
     * Repoints every reference to the given code at the placeholder "(已删除)", creating the
     * placeholder first if needed. Each table-field pair gets its own UPDATE limited to the
     * current corporation, which is 18 statements for this map. stockcwlist is skipped because the
     * caller deletes that row afterwards.
     */
    public boolean updateCWCode(String ACWCode) {
        //替代字符
        String NewCWCode = "(已删除)";
        // The placeholder must exist before references are moved to it, so the documents never
        // point at a missing location.
        this.existsStockCW(NewCWCode);//不存在则新增默认删除的仓别
        //待替换的表及字段
        Map<String, String> items = new HashMap<>();
        // Tables listing two fields, such as OrdB with CWCode_ and WHCode_, get one UPDATE per
        // field.
        items.put("OrdB", "CWCode_,WHCode_");
        items.put("OrdH", "WHCode_");
        items.put("PartCWList", "CWCode_,WHCode_");
        items.put("PartStock", "CWCode_");
        items.put("ProDayH", "WHCode_");
        items.put("PurB", "CWCode_");
        items.put("PurH", "WHCode_");
        items.put("stockcwlist", "CWCode_");
        items.put("TranA2B", "CWCode_");
        items.put("TranA2H", "WHCode_");
        items.put("TranB1B", "CWCode_");
        items.put("TranB1H", "WHCode_");
        items.put("TranB2B", "CWCode_");
        items.put("TranB2H", "WHCode_");
        items.put("TranC2B", "CWCode_");
        items.put("TranC2H", "WHCode_");
        items.put("TranHAE", "CWCode_");

        BatchScript bs = new BatchScript(this);
        // The HashMap gives no fixed order, but every statement is independent, so the order of
        // execution does not matter.
        for (String table : items.keySet()) {
            if (table.equals("stockcwlist")) {
                continue;
            }
            for (String field : items.get(table).split(",")) {
                // The batch is cleared before each statement, so each exec runs exactly one
                // UPDATE.
                bs.clean();
                bs.add("update %s set %s='%s' where CorpNo_='%s' and %s='%s' ", table, field, NewCWCode, this.getCorpNo(), field, ACWCode);
                bs.exec();
            }
        }
        return true;
    }

    /**
     * 根据存货档中最新的总仓安全库存、上限库存对分仓安全库存、上限库存进行更新，如果此仓库的商品无库存档则新增
     */
    public boolean updateTotalToChild() {
        // 读取前端传来的数据
        DataRow headIn = this.dataIn().head();
        // 仓库代号
        String whCode = headIn.getString("WHCode_");
        // 获取本月时间
        String ym = new Datetime().getYearMonth();

        BuildQuery f = new BuildQuery(this);
        f.byField("ps.CorpNo_", this.getCorpNo());
        // ifnull makes a part with no StockNum rows count as 0, so its full target becomes the
        // gap.
        f.byParam("ifnull(sn.SafeStock_,0)<>ps.WarnNum_ or ifnull(sn.UpSafeStock_,0)<>ps.MaxStock_");
        f.add("select ps.Code_,ps.WarnNum_-ifnull(sn.SafeStock_,0) as SafeStock_,");
        f.add("ps.MaxStock_-ifnull(sn.UpSafeStock_,0) as UpSafeStock_ from %s ps ", "PartStock");
        // The derived table sums the targets over all locations per part for the current month.
        // The left join keeps parts that have no rows yet.
        f.add("left join (select CorpNo_,PartCode_,sum(SafeStock_) as SafeStock_,sum(UpSafeStock_) as UpSafeStock_ ");
        f.add("from %s where CorpNo_='%s' and YM_=%s group by CorpNo_,PartCode_)sn ", "StockNum", this.getCorpNo(), ym);
        f.add("on sn.CorpNo_='%s' and ps.CorpNo_=sn.CorpNo_ and ps.Code_=sn.PartCode_", this.getCorpNo());
        MysqlQuery ds = f.open();

        // 为每个商品更新或建立该仓库的库存档
        ds.first();
        while (ds.fetch()) {
            BuildQuery f0 = new BuildQuery(this);
            f0.byField("CorpNo_", this.getCorpNo());
            f0.byField("PartCode_", ds.getString("Code_"));
            f0.byField("CWCode_", whCode);
            f0.byField("YM_", ym);
            f0.add("select * from %s ", "StockNum");
            MysqlQuery cdsSafeStockSet = f0.open();
            // A new row starts with every quantity and amount at zero, so only the safety figures
            // carry meaning until stock moves.
            if (cdsSafeStockSet.eof()) {
                cdsSafeStockSet.append();
                cdsSafeStockSet.setValue("CorpNo_", this.getCorpNo());
                cdsSafeStockSet.setValue("YM_", ym);
                cdsSafeStockSet.setValue("PartCode_", ds.getString("Code_"));
                cdsSafeStockSet.setValue("CWCode_", whCode);
                cdsSafeStockSet.setValue("CostUP_", 0);
                cdsSafeStockSet.setValue("InitStock_", 0);
                cdsSafeStockSet.setValue("Stock_", 0);
                cdsSafeStockSet.setValue("InNum_", 0);
                cdsSafeStockSet.setValue("InAmount_", 0);
                cdsSafeStockSet.setValue("InRetNum_", 0);
                cdsSafeStockSet.setValue("InRetAmount_", 0);
                cdsSafeStockSet.setValue("OutNum_", 0);
                cdsSafeStockSet.setValue("OutAmount_", 0);
                cdsSafeStockSet.setValue("OutRetNum_", 0);
                cdsSafeStockSet.setValue("OutRetAmount_", 0);
                cdsSafeStockSet.setValue("BRNum_", 0);
                cdsSafeStockSet.setValue("BRAmount_", 0);
                cdsSafeStockSet.setValue("AdjuNum_", 0);
                cdsSafeStockSet.setValue("AdjuAmount_", 0);
                cdsSafeStockSet.setValue("AHNum_", 0);
                cdsSafeStockSet.setValue("AHAmount_", 0);
                cdsSafeStockSet.setValue("ALNum_", 0);
                cdsSafeStockSet.setValue("ALAmount_", 0);
                cdsSafeStockSet.setValue("SafeStock_", ds.getDouble("SafeStock_"));
                cdsSafeStockSet.setValue("UpSafeStock_", ds.getDouble("UpSafeStock_"));
                cdsSafeStockSet.setValue("UpdateUser_", this.getUserCode());
                cdsSafeStockSet.setValue("UpdateDate_", new Datetime());
                cdsSafeStockSet.post();
            } else {
                // An existing row keeps its stock figures, and only the two targets and the
                // updater fields change.
                cdsSafeStockSet.edit();
                cdsSafeStockSet.setValue("SafeStock_", ds.getDouble("SafeStock_"));
                cdsSafeStockSet.setValue("UpSafeStock_", ds.getDouble("UpSafeStock_"));
                cdsSafeStockSet.setValue("UpdateUser_", this.getUserCode());
                cdsSafeStockSet.setValue("UpdateDate_", new Datetime());
                cdsSafeStockSet.post();
            }
        }
        return true;
    }

    /**
     * 清除本月所有仓别的安全库存、上限安全库存
     */
    public boolean cleanAllChildCWCode() {
        // 获取本月时间
        String ym = new Datetime().getYearMonth();
        // 将本企业当月所有库存档的安全库存清零
        String sql = String.format("update %s set SafeStock_=0,UpSafeStock_=0 where CorpNo_='%s' and YM_=%s",
                "StockNum", this.getCorpNo(), ym);
        // Clears both targets on every location row of this corporation for the current month
        // only, leaving rows of earlier months untouched.
        BatchScript bs = new BatchScript(this);
        bs.add(sql);
        bs.exec();
        return true;
    }

    //写入默认仓别编号
    private void WriteDefaultCWCode(String cwCode) {
        // Saves the default-location code as a corporation option through the central admin
        // service, then writes a permanent history entry naming the option key and the new code.
        DefaultCWCode option = Application.getBean(DefaultCWCode.class);
        AdminServices.TAppVineOptions.saveOption.callRemote(new CenterToken(this),
            DataRow.of("CorpNo_", this.getCorpNo(), "Code_", option.getKey(), "Name_",
                option.getTitle(), "Value_", cwCode));
        //记录操作历史
        String strTmp = String.format("%s 将默认仓别 %s 更新为 %s", getUserCode(), option.getKey(), cwCode);
        HistoryLevel.Forever.append(this, strTmp);
    }

    //将所有仓别设为非默认仓别
    private void clearAllDef() {
        // Clears Default_ on every location row of the corporation so that the following insert or
        // update leaves exactly one default.
        EntityMany.open(this, StockCWListEntity.class).updateAll(item ->  item.setDefault_(false));
    }

    //如果不存在该仓别则插入
    private void existsStockCW(String cwCode) {
        // Creates the placeholder only when it is missing. It is disabled and barred from inbound
        // and outbound use, so no new document can select it.
        EntityOne.open(this, StockCWListEntity.class, cwCode).orElseInsert(item -> {
                item.setCorpNo_(getCorpNo());
                item.setIt_(1);
                item.setCWCode_(cwCode);
                item.setInUse_(false);
                item.setOutUse_(false);
                item.setDefault_(false);
                item.setTemp_(false);
                item.setDisable_(true);
                item.setNotScan_(false);
                item.setRemark_("");
        });
    }

    /**
     * Appends one adjustment line to today's TranC2H document for the current user, type, location
     * and final flag, creating that document with a new AE number when none exists. It then
     * recomputes the document total and logs the line to TranHAE. For a final document outside
     * corporation 131001 it also posts the quantity to the stock books.
     */
    private void appendFromCW(String partCode, String desc, String spec, String unit, String cwCode, String deptCode, double inUP, double num, double stock, int type, String remark, boolean isFnl) throws ServiceException, DataException {
        String tbNo = "";
        // 读取当前盘点的编号
        BuildQuery f1 = new BuildQuery(this);
        f1.setMaximum(1);
        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("TBDate_", new FastDate());
        f1.byField("AppUser_", this.getUserCode());
        f1.byField("Type_", type);
        f1.byField("WHCode_", cwCode);
        // A final adjustment needs the passport, and corporation 131001 always gets draft
        // documents. The same rule is repeated wherever Final_ is written, so the document lookup
        // and its lines agree.
        if (isFnl && !"131001".equals(this.getCorpNo())) {
            f1.byField("Final_", true);
        } else {
            f1.byField("Final_", false);
        }

        f1.add("select * from %s", "TranC2H");
        f1.open();
        // Today's date is used for a new document. An existing document keeps its own date, which
        // later selects the book month.
        FastDate tbDate = new FastDate();
        if (f1.dataSet().eof()) {
            tbNo = BuildTBNo.CreateOfTB(this, TBType.AE);

            f1.dataSet().append();
            f1.dataSet().setValue("ID_", Utils.newGuid());
            f1.dataSet().setValue("CorpNo_", this.getCorpNo());
            f1.dataSet().setValue("TB_", TBType.AE.name());
            f1.dataSet().setValue("TBNo_", tbNo);
            f1.dataSet().setValue("TBDate_", tbDate);
            f1.dataSet().setValue("DeptCode_", deptCode);
            f1.dataSet().setValue("WHCode_", cwCode);
            f1.dataSet().setValue("PayType_", 1); // 0:现金 1:转账
            f1.dataSet().setValue("CashAmount_", 0);
            f1.dataSet().setValue("Currency_", "CNY");
            f1.dataSet().setValue("ExRate_", 1.0);
            // This first total covers only this line. It is replaced below by the sum of all
            // lines.
            f1.dataSet().setValue("TOriAmount_", inUP * num); // 单据总原始金额
            if (isFnl && !"131001".equals(this.getCorpNo())) {
                f1.dataSet().setValue("Status_", 1);
                f1.dataSet().setValue("Final_", true);
            } else {
                f1.dataSet().setValue("Status_", 0);
                f1.dataSet().setValue("Final_", false);
            }
            f1.dataSet().setValue("Tax_", 0.0);
            f1.dataSet().setValue("PrintTimes_", 0);
            f1.dataSet().setValue("UpdateUser_", this.getUserCode());
            f1.dataSet().setValue("UpdateDate_", new Datetime());
            f1.dataSet().setValue("AppUser_", this.getUserCode());
            f1.dataSet().setValue("AppDate_", new Datetime());
            f1.dataSet().setValue("UpdateKey_", Utils.newGuid());
            f1.dataSet().setValue("Remark_", remark);
            f1.dataSet().setValue("Type_", type);
            f1.dataSet().post();
        } else {
            tbNo = f1.dataSet().getString("TBNo_");
            tbDate = f1.dataSet().getFastDate("TBDate_");
        }

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("TBNo_", tbNo);

        f2.add("select * from %s", "TranC2B");
        f2.open();

        // 输入数据
        f2.dataSet().append();
        f2.dataSet().setValue("CorpNo_", this.getCorpNo());
        f2.dataSet().setValue("TBNo_", tbNo);
        // The line number is the row count after the append, so a document that already has 2
        // lines gets It_ 3.
        f2.dataSet().setValue("It_", f2.dataSet().size());
        f2.dataSet().setValue("PartCode_", partCode);
        f2.dataSet().setValue("Desc_", desc);
        f2.dataSet().setValue("Spec_", spec);
        f2.dataSet().setValue("Unit_", unit);
        f2.dataSet().setValue("CWCode_", cwCode);
        f2.dataSet().setValue("Num_", num);
        f2.dataSet().setValue("SpareNum_", 0.0);
        f2.dataSet().setValue("CostUP_", inUP);
        f2.dataSet().setValue("OriUP_", inUP);
        f2.dataSet().setValue("OriAmount_", inUP * num);
        if (isFnl && !"131001".equals(this.getCorpNo())) {
            f2.dataSet().setValue("Final_", true);
        } else {
            f2.dataSet().setValue("Final_", false);
        }
        f2.dataSet().setValue("NewStock_", stock);
        // CurStock_ is the balance before the adjustment: new stock 7 with an adjustment of -3
        // gives 10.
        f2.dataSet().setValue("CurStock_", stock - num);
        f2.dataSet().setValue("UpdateKey_", Utils.newGuid());
        f2.dataSet().post();

        // 计算商品金额
        double oriAmount = 0;
        // Sums every line on the document, so the header total stays right when several parts land
        // on the same document.
        f2.dataSet().first();
        while (f2.dataSet().fetch()) {
            oriAmount += f2.dataSet().getDouble("OriAmount_");
        }

        // 修正原始金额
        f1.dataSet().edit();
        f1.dataSet().setValue("TOriAmount_", oriAmount); // 单据总原始金额
        f1.dataSet().post();
        this.insertHAE(tbNo, 1, partCode, cwCode, num, "");

        if (isFnl && !"131001".equals(this.getCorpNo())) {
            StockNumLogAppend stockLog = new StockNumLogAppend();
            UpdateManager um = new UpdateManager(this);
            // Books are posted to the month of the document date, so a reused document from
            // earlier today still posts to that month.
            um.setBookMonth(tbDate.getYearMonth());
            um.addBook(new StockTotalBook());
            // The location-access check in the detail book follows the corporation's
            // warehouse-access setting.
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
            StockData stockData = um.add(new StockData());
            stockData.setDate(tbDate);
            stockData.setPartCode(partCode);
            stockData.setCwCode(cwCode);
            stockData.setStock(num);
            // The adjustment amount is quantity times inbound price. For example, -3 at 2.5 gives
            // -7.5.
            stockData.setAdjuNum(num).setAdjuAmount(num * inUP);

            stockLog.append(this, tbNo, tbDate, partCode, cwCode, num, 1);

            // The stock log is appended before execute, and execute applies the adjustment to both
            // the total and the detail books.
            um.execute();
        }
    }

    /**
     * Returns one more than the corporation's highest It_, so new locations go to the end of the
     * list; a maximum of 4 gives 5.
     */
    private int getMaxIt() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.add("select max(It_) as It_ from  %s ", "stockcwlist");
        MysqlQuery ds = f.open();
        return ds.eof() ? 0 : ds.getInt("It_") + 1;
    }

    /**
     * Writes one row to TranHAE recording an adjustment, together with the corporation-wide stock
     * read before the books are updated. The row's field metadata is declared by hand for the SQL
     * operator, with UID_ as an auto-increment identification field.
     */
    private void insertHAE(String tbNo, int it, String partCode, String cwCode, double num, String remark) {
        // Read before appendFromCW posts to the books, so OldStock_ holds the total before this
        // adjustment.
        double oldStock = GetStockTotal.getStockNum(this, this.getCorpNo(), partCode);
        DataRow rs = new DataRow();
        rs.fields().add("UID_", FieldMeta.FieldKind.Storage).setIdentification(true).setAutoincrement(true);
        rs.fields().add("CorpNo_", FieldMeta.FieldKind.Storage);
        rs.setValue("CorpNo_", this.getCorpNo());
        rs.fields().add("Type_", FieldMeta.FieldKind.Storage);
        // Type_ stores the position of AE in TBType, not its name.
        rs.setValue("Type_", TBType.AE.ordinal());
        rs.fields().add("TBNo_", FieldMeta.FieldKind.Storage);
        rs.setValue("TBNo_", tbNo);
        rs.fields().add("It_", FieldMeta.FieldKind.Storage);
        rs.setValue("It_", it);
        rs.fields().add("PartCode_", FieldMeta.FieldKind.Storage);
        rs.setValue("PartCode_", partCode);
        rs.fields().add("OldStock_", FieldMeta.FieldKind.Storage);
        rs.setValue("OldStock_", oldStock);
        rs.fields().add("CWCode_", FieldMeta.FieldKind.Storage);
        rs.setValue("CWCode_", cwCode);
        rs.fields().add("Num_", FieldMeta.FieldKind.Storage);
        rs.setValue("Num_", num);
        rs.fields().add("SalesCode_", FieldMeta.FieldKind.Storage);
        rs.setValue("SalesCode_", this.getUserCode());
        rs.fields().add("Remark_", FieldMeta.FieldKind.Storage);
        rs.setValue("Remark_", remark);
        rs.fields().add("AppDate_", FieldMeta.FieldKind.Storage);
        rs.setValue("AppDate_", new Datetime());
        rs.fields().add("AppUser_", FieldMeta.FieldKind.Storage);
        rs.setValue("AppUser_", this.getUserCode());
        rs.fields().add("UpdateKey_", FieldMeta.FieldKind.Storage);
        rs.setValue("UpdateKey_", Utils.newGuid());

        // try-with-resources closes the client once the insert is done, including when the insert
        // throws.
        try (MysqlClient client = this.getMysql().getClient()) {
            SqlOperator operator = new SqlOperator(this, SqlServerType.Mysql);
            operator.setTable("TranHAE");
            operator.insert(client.getConnection(), rs);
        }
    }

    /**
     * Stores or updates the mapping from a local location code to a cloud corporation and cloud
     * location code, keyed by the local code. The annotations name the three fields that must not
     * be empty. The return value is the entity's data set marked as ok.
     */
    @DataValidates({
        @DataValidate(value = "cw_code_", message = "仓别不允许为空！"),
        @DataValidate(value = "net_cw_code_", message = "对照仓别不允许为空！"),
        @DataValidate(value = "net_corp_no_", message = "云仓公司别不允许为空！"),
    })
    public DataSet saveContrast(IHandle handle, DataRow headIn) throws DataValidateException {
        String cwCode = headIn.getString("cw_code_");
        String netCwCode = headIn.getString("net_cw_code_");
        String netCorpNo = headIn.getString("net_corp_no_");

        EntityOne<ContrastStockcwEntity> open = EntityOne.open(handle, ContrastStockcwEntity.class, cwCode);
        // update changes an existing mapping, and orElseInsert creates one when none exists, so
        // calling this repeatedly never makes a duplicate for the same local code.
        open.update(item -> {
                item.setCw_code_(cwCode);
                item.setNet_corp_no_(netCorpNo);
                item.setNet_cw_code_(netCwCode);
            })
            .orElseInsert(item -> {
                item.setCw_code_(cwCode);
                item.setNet_corp_no_(netCorpNo);
                item.setNet_cw_code_(netCwCode);
            });
        return open.dataSet().setOk();
    }
}
