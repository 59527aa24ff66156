/*
 * Handles stock transfer documents, with headers in TranB3H and lines in TranB3B: listing,
 * loading, saving drafts, and moving a document between statuses. update_status opens one
 * transaction and calls UpdateStatus1 to post, UpdateStatus0 to undo a posting, or UpdateStatus3
 * to void. Posting and undoing send mirrored StockData entries to an UpdateManager, keep lot
 * numbers and anti-counterfeit codes in step, and may push cloud-warehouse queue messages. Other
 * entry points track in-transit lines (arrival, loss, closing, logistics, payment) and bind
 * security codes. The import paths build new transfer or loss documents and post them at once
 * through UpdateStatus1.
 */
package site.obvoro.stock.ah;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Datetime.DateType;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.CustomerList;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.CostCalMethod;
import site.obvoro.common.admin.options.corp.UpdateTBDateToEffectiveDate;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.csm.queue.AbstractObjectSyncQueue;
import site.obvoro.common.csm.queue.QueueAsyncTranIW;
import site.obvoro.common.csm.queue.QueueAsyncTranOW;
import site.obvoro.common.csm.queue.RemoteSyncQueueData;
import site.obvoro.common.csm.queue.RemoteSyncQueueData.ConsumerType;
import site.obvoro.common.finance.cost.CostPriceData;
import site.obvoro.common.finance.cost.QueueCostPrice;
import site.obvoro.common.finance.services.TAppACLockedSet;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetCsmStockDetail;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.bo.SyncERP;
import site.obvoro.common.stock.entity.ContrastStockcwEntity;
import site.obvoro.common.stock.entity.LotNoDetailEntity;
import site.obvoro.common.stock.entity.ReceiveDispatchEntity;
import site.obvoro.common.stock.entity.StockCWListEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.u8.SearchU8Impl;
import site.obvoro.common.u9.SearchU9Impl;
import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.stock.lotNo.LotNoChangeNum;
import site.obvoro.stock.lotNo.LotNo_AH;
import site.obvoro.stock.lotNo.SvrLotNo;

/**
 * Prototype scope gives each bean lookup a new instance, so the dataIn and dataOut that the
 * service methods read and fill belong to one call only.
 */
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-24")
public class TAppTranAH extends CustomService {

    /**
     * Lists transfer headers of the current corp for a search page. Each optional head field adds
     * one condition to the BuildQuery, and each result row then gets display names filled in.
     */
    public boolean Search() throws ServiceExecuteException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        // A Status_ of -2 means every status except voided: it becomes the condition Status_>-1,
        // which keeps drafts, posted and in-workflow documents and drops -1.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") != -2)
                f.byField("Status_", headIn.getInt("Status_"));
            else
                f.byParam("Status_>-1");
        }
        // Without the ShowAllCus option a user sees only documents they applied for. With it, the
        // AppUser_ sent by the caller is used as the filter.
        if (ShowAllCus.isOn(this)) {
            f.byField("AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("AppUser_", this.getUserCode());
        }
        // TBDate_To is read only when TBDate_From is present, so the caller must send both dates
        // together.
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("SrcWHCode_"))
        	f.byField("SrcWHCode_", headIn.getString("SrcWHCode_"));
        if (headIn.hasValue("TarWHCode_"))
        	f.byField("TarWHCode_", headIn.getString("TarWHCode_"));

        // HideHistory fills ADay with a day count when history hiding is on. With 90, for example,
        // only documents dated on or after today minus 90 days are kept.
        Variant ADay = new Variant();
        if (HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(TBDate_>='%s')", new FastDate().inc(DateType.Day, -ADay.getInt()).toString()));
        }
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"ManageNo_", "Remark_", "TBNo_", "SrcWHCode_", "TarWHCode_"},
                    headIn.getString("SearchText_").trim());
        if (headIn.hasValue("WayStatus_"))
            f.byField("WayStatus_", headIn.getInt("WayStatus_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // The select is added after all conditions are registered, because BuildQuery joins the
        // collected conditions to this statement when it opens.
        f.add("select * from %s", "TranB3H");
        f.open();
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(f.dataSet());
        // 设置申请人名称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppUserName_", UserList.getName(appUser));
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName_", UserList.getName(updateUser));
            dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));

            // Status 2 marks a document still in workflow. Its audit trail comes from the workflow
            // service, and <br> breaks become non-breaking spaces so it shows on one line. A
            // failed call throws and aborts the whole search.
            if (dataOut.getInt("Status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(this,
                        DataRow.of("TBNo_", dataOut.getString("TBNo_"), "data", "")).getHeadOutElseThrow()
                        .getString("result");
                dataOut.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
        }
        return true;
    }

    /**
     * 下载维护调拨单
     *
     * @throws DataQueryException 未找到指定的调拨单时提示
     * @throws DataValidateException
     */
    public boolean download() throws TBNoNotFindException, DataValidateException, DataQueryException {
        // Loads one transfer document for editing. The head gets the stored header plus
        // receive/dispatch, applicant, updater and customer names, and the body gets the lines
        // with weight and volume figures.
        String tbNo = this.dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号为空，请重新进入单据！");
        }
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB3H",
                this.getCorpNo(), tbNo);
        cdsTranH.openReadonly();
        // A missing header is reported with the document number itself as the message.
        if (cdsTranH.eof())
            throw new DataQueryException(tbNo);
        DataRow headOut = dataOut().head();
        headOut.copyValues(cdsTranH.current());

        //取得收发类别名称
        BatchCache<ReceiveDispatchEntity> RDBatch = EntityQuery.findBatch(this, ReceiveDispatchEntity.class);
        // The receive/dispatch category name is looked up through a batch cache keyed by RDCode_.
        String RDName = RDBatch.getOrDefault(ReceiveDispatchEntity::getName_, cdsTranH.getString("RDCode_"));
        headOut.setValue("RDName_", RDName);

        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 取得申请人名字
        String appUser = headOut.getString("AppUser_");
        headOut.setValue("AppName", UserList.getName(appUser));
        // 取得更新人名字
        String updateUser = headOut.getString("UpdateUser_");
        headOut.setValue("UpdateName", UserList.getName(updateUser));
        // 取得客户简称
        headOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, headOut.getString("CusCode_")));

        //取得单身信息
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // For each line, NumWeight and NumVolume are its quantity times the part's unit weight and
        // volume. The inner join drops any line whose part is not in PartInfo.
        cdsTranB.add("select b.*,b.Num_*p.Weight_ as NumWeight,b.Num_*p.Volume_ as NumVolume,p.UseLotNumber_ from %s b",
                "TranB3B");
        cdsTranB.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTranB.openReadonly();
        dataOut().appendDataSet(cdsTranB);
        // SumRecord totals both columns over all lines. TWeight_ takes the larger total, so a
        // total weight of 12.5 with a total volume of 20 yields 20.
        SumRecord sum = new SumRecord(cdsTranB);
        sum.addField("NumWeight", "NumVolume");
        sum.run();
        headOut.setValue("TWeight_", Math.max(sum.getDouble("NumWeight"), sum.getDouble("NumVolume")));
        return true;
    }

    /**
     * Creates or updates a draft transfer from dataIn: the head holds header fields and the rows
     * hold lines keyed by It_. Lines missing from the input are deleted, and the rest are edited
     * or appended.
     */
    public boolean Save()
            throws TBNoNotFindException, DataException {
        // 启用事务
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            // A transfer whose source and target warehouses are the same is refused through
            // fail(), and false is returned before anything is written.
            if (headIn.getString("SrcWHCode_").equals(headIn.getString("TarWHCode_"))) {
                fail("源头存储仓别与目标存储仓别一致，无法执行调拨作业！");
                return false;
            }
            String corpCode = ObvoroCommon.getBelongCorpCode(this);
            String tbNo = headIn.getString("TBNo_");
            // An empty TBNo_ means a new document. A number is generated for type AH, and the corp
            // code is passed to BuildTBNo only when getBelongCorpCode returned a non-empty one.
            if ("".equals(tbNo)) {
                if ("".equals(corpCode))
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AH);
                else
                    tbNo = BuildTBNo.CreateOfTB(this, TBType.AH, corpCode);
            }
            // 打开单据信息并校验
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // AllowEof is true here, so a newly generated number opens two empty queries instead
            // of throwing TBNoNotFindException.
            OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // Once lines exist, the target warehouse can no longer change, except for corps 131001
            // and 912004. A new document has no lines, so it skips this check.
            if (!cdsTranB.eof() && !"131001".equals(this.getCorpNo()) && !"912004".equals(this.getCorpNo())
                    && !headIn.getString("TarWHCode_").equals(cdsTranH.getString("TarWHCode_"))) {
                fail("单身存在调拨记录，无法变更目标存储仓别！");
                return false;
            }
            // 将数据写入单头档中
            if (cdsTranH.eof()) {
                cdsTranH.append();
                cdsTranH.setValue("ID_", Utils.newGuid());
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
                cdsTranH.setValue("CostCorpNo_", corpCode);
            } else {
                if (cdsTranH.getInt("Status_") == 1)
                    throw new DataValidateException("已确认的单据不可以进行修改保存！");
                cdsTranH.edit();
            }
            // Only the listed header fields are taken from the input. Fields such as AppUser_ and
            // ID_ keep their stored values on edit.
            cdsTranH.copyRecord(headIn,
                    new String[]{"TBDate_", "ManageNo_", "Remark_", "Status_", "Final_", "SrcWHCode_", "TarWHCode_",
                            "EndWHCode_", "RDCode_"});
            cdsTranH.setValue("TB_", TBType.AH.name());
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            // A fresh UpdateKey_ is written on every save, so each save leaves a different key on
            // the header.
            cdsTranH.setValue("UpdateKey_", Utils.newGuid());
            //保存物流单号
            if (headIn.hasValue("TrackNo_")) {
                cdsTranH.setValue("TrackNo_", headIn.getString("TrackNo_"));
            }
            cdsTranH.post();

            // 删除传入数据中已不存在的单身及其批号明细
            String ahNo = tbNo;
            DataSet dataIn = this.dataIn();
            // A stored line whose It_ is absent from the input is deleted, together with the lot
            // detail rows that match its part, its lot number and this document.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    EntityMany.open(this, LotNoDetailEntity.class, new Consumer<SqlWhere>() {
                        @Override
                        public void accept(SqlWhere where) {
                            where.eq("PartCode_", cdsTranB.getString("PartCode_"))
                                    .eq("LotNo_", cdsTranB.getString("LotNo_")).eq("TBNo_", ahNo);
                        }
                    }).deleteAll();
                    cdsTranB.delete();
                }
            }
            // LotNoChangeNum is consulted only when an existing line's quantity changes.
            // isAH(true) sets it up for transfer documents.
            LotNoChangeNum lotNoChangeNum = new LotNoChangeNum(this, tbNo).isAH(true);
            // More than 1000 input lines are refused before any line is written.
            DataValidateException.stopRun("单身记录超过1000笔，不允许保存，请您分多张单据保存！", dataIn.size() > 1000);
            dataIn.first();
            while (dataIn.fetch()) {
                // For corps 912004 and 131001, every input line must carry different source and
                // target warehouse codes. Otherwise the whole save throws and nothing is
                // committed.
                if (("912004".equals(getCorpNo())
                        || "131001".equals(getCorpNo()))
                        && dataIn.getString("SrcCWCode_").equals(dataIn.getString("TarCWCode_")))
                    throw new DataValidateException(String.format("序 %s 调入仓与调出仓一致，请检查！", dataIn.getInt("It_")));

                // 根据序号判断是否一样,如果一样则修改,否则新增记录
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                    if (cdsTranB.getDouble("Num_") != dataIn.getDouble("Num_"))
                        lotNoChangeNum.check(dataIn.current());
                } else {// 新增记录
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("Desc_", dataIn.getString("Desc_"));
                    cdsTranB.setValue("Spec_", dataIn.getString("Spec_"));
                    cdsTranB.setValue("Unit_", dataIn.getString("Unit_"));
                    cdsTranB.setValue("UpdateKey_", Utils.newGuid());
                }

                // 存储仓别取自单头
                cdsTranB.setValue("It_", cdsTranB.recNo()); // 重新排序
                // Line warehouses normally copy the header's. For corps in langWangCsmCorpNos, the
                // per-line codes from the input then override them.
                cdsTranB.setValue("SrcCWCode_", cdsTranH.getString("SrcWHCode_"));
                cdsTranB.setValue("Stock_", dataIn.getDouble("Stock_"));
                cdsTranB.setValue("TarCWCode_", cdsTranH.getString("TarWHCode_"));
                if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
                	cdsTranB.setValue("SrcCWCode_", dataIn.getString("SrcCWCode_"));
                	cdsTranB.setValue("TarCWCode_", dataIn.getString("TarCWCode_"));
                }
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("Num1_", dataIn.getDouble("Num1_"));
                if (dataIn.current().hasValue("Rate1_"))
                    cdsTranB.setValue("Rate1_", dataIn.getDouble("Rate1_"));
                cdsTranB.setValue("ManageNo_", dataIn.getString("ManageNo_").trim());
                cdsTranB.setValue("LotNo_", dataIn.getString("LotNo_"));
                cdsTranB.setValue("PostCode_", dataIn.getString("PostCode_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                cdsTranB.setValue("WayDays_", dataIn.getInt("WayDays_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.post();
            }
            // The response carries the saved header and all lines, so the caller gets the
            // generated number and the renumbered It_ values.
            DataSet dataOut = this.dataOut();
            dataOut.head().copyValues(cdsTranH.current());
            dataOut.appendDataSet(cdsTranB);

            tx.commit(); // 提交事务
        }
        return true;
    }

    /**
     * 将已生效的单据撤回为在录入状态
     *
     * @param cdsTranH
     * @param cdsTranB
     * @param tbNo
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    private boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // Opens the document and requires its header. Every check then runs before any stock
        // change is collected.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);
        // isAsync marks a call made by synchronisation. It skips the EH-origin check and the
        // cancel permission, and it stops the cloud queue messages below.
        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        String trackNo = cdsTranH.getString("TrackNo_");
        // A TrackNo_ starting with EH marks a document generated from a cloud-warehouse transfer.
        // Such a document may be undone only from that source document, unless the call is async.
        if (!isAsync && trackNo.startsWith("EH")) {
            throw new DataValidateException(
                    String.format("单据%s由云仓库别调拨单%s生成，不允许手动撤销，如需撤销请前往云仓库别调拨单撤销单据 %s", tbNo, trackNo, trackNo));
        }
        // 检查撤销权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
        DataValidateException.stopRun("您没有调拨单撤销权限，不允许撤销！", !ps.isCancel() && !isAsync);

        // 判断月份锁定情况
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));

        // 同步U8的单据取消生效也需要取消同步
        Optional<SearchU8Impl> u8 = PluginsFactory.getPluginsOne(this, SearchU8Impl.class);
        // When a SearchU8Impl plugin is registered, it is given this document number with the
        // otherin and otherout types.
        if (u8.isPresent()) {
            u8.get().isSyncToU8(this, tbNo, List.of("otherin", "otherout"));
        }

        // 确认状态才能撤回
        if (cdsTranH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(
                    String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        }

        // 获取流程状态，如果流转中，则由流程层操作撤回
        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When workflow is enabled for the document type, the workflow status of this document is
        // updated before stock is reversed.
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, cdsTranH.getString("TBNo_"));
        }

        // A warehouse missing from StockCWListEntity counts as not a cloud warehouse. The two
        // flags decide lot handling and which queue message is sent.
        Optional<StockCWListEntity> tarWHCode = EntityQuery.findOne(this, StockCWListEntity.class, cdsTranH.getString("TarWHCode_"));
        Optional<StockCWListEntity> srcWHCode = EntityQuery.findOne(this, StockCWListEntity.class, cdsTranH.getString("SrcWHCode_"));
        boolean srcIsCsm = srcWHCode.map(StockCWListEntity::getIsCsm_).orElse(false);
        boolean tarIsCsm = tarWHCode.map(StockCWListEntity::getIsCsm_).orElse(false);

        // 更新库存
        UpdateManager um = new UpdateManager(this);
        um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
        um.addBook(new StockTotalBook());
        um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
        // 防伪码启用
        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery ds1 = null;
        MysqlQuery ds2 = null;
        if (isMenusSecurity) {
            ds1 = new MysqlQuery(this);
            ds2 = new MysqlQuery(this);
        }
        StockNumLogAppend stockLog1 = new StockNumLogAppend();
        StockNumLogAppend stockLog2 = new StockNumLogAppend();

        LotNo_AH bean = (LotNo_AH) Application.getBean(this, LotNo_AH.class);
        // 由于一个商品有可能拆分成多行输入，所以必须使用 Set 去重
        Set<String> items = new HashSet<>();
        cdsTranB.first();
        // Each line is reset to not final. For lot-managed parts, the lot stock is moved back to
        // draft unless the source warehouse is a cloud one or the line has a BoxGauge_.
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
            // 刷新批号到草稿状态
            if (bean.isUseLotNo(this, cdsTranB.getString("PartCode_"))) {
                if (!srcIsCsm && Utils.isEmpty(cdsTranB.getString("BoxGauge_")))
                    bean.updateNum_Status(tbNo, cdsTranB.getString("LotNo_"), cdsTranB.getString("PartCode_"),
                            cdsTranB.getDouble("Num_"), -1);
                items.add(cdsTranB.getString("PartCode_"));
            }
            // The entries mirror UpdateStatus1. For a line moving 5 from A to B, A gets +5 in
            // stock and AhNum, and B gets -5 in both.
            StockData stockData1 = um.add(new StockData());
            stockData1.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData1.setPartCode(cdsTranB.getString("PartCode_"));
            stockData1.setCwCode(cdsTranB.getString("SrcCWCode_"));
            // 还原数量，需将原值恢复
            stockData1.setStock(cdsTranB.getDouble("Num_"));
            // 调拨数量
            stockData1.setAhNum(cdsTranB.getDouble("Num_")).setAhAmount(0);
            stockLog1.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("SrcCWCode_"), cdsTranB.getDouble("Num_"), 0);

            StockData stockData2 = um.add(new StockData());
            stockData2.setDate(cdsTranH.getFastDate("TBDate_"));
            stockData2.setPartCode(cdsTranB.getString("PartCode_"));
            stockData2.setCwCode(cdsTranB.getString("TarCWCode_"));
            // 还原数量，需将原值恢复
            stockData2.setStock(cdsTranB.getDouble("Num_") * -1);
            // 调拨数量
            stockData2.setAhNum(cdsTranB.getDouble("Num_") * -1).setAhAmount(0);

            stockLog2.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                    cdsTranB.getString("PartCode_"), cdsTranB.getString("TarCWCode_"), cdsTranB.getDouble("Num_") * -1,
                    0);

            // 启用防伪码时，撤回防伪码流水的生效状态，并将防伪码恢复到调出仓
            if (isMenusSecurity) {
                // The line's security codes go back to the source warehouse, and their transfer
                // records become non-final.
                isCwCodeAndAddStatus0(ds1, ds2, tbNo, cdsTranB.getString("It_"), cdsTranB.getString("SrcCWCode_"));
            }
        }
        // Lot status is refreshed once per part, because the Set collapses several lines of the
        // same part.
        for (String key : items) {
            bean.updateNum_Status(tbNo, key, -1);
        }
        // Lot records created for this document by LotNo_AH are removed after the per-part refresh
        // above.
        bean.delete(this, tbNo);
        DataSet data = new DataSet();
        data.head().copyValues(cdsTranH.current());
        // A cancel message goes out only when exactly one side is a cloud warehouse and the call
        // is not async. data is a header-only copy, and sendQueue rewrites its warehouse code.
        if (tarIsCsm && !srcIsCsm && !isAsync)
            this.sendQueue("TarWHCode_", data, ConsumerType.Cancel);
        if (srcIsCsm && !tarIsCsm && !isAsync)
            this.sendQueue("SrcWHCode_", data, ConsumerType.Cancel);
        // 执行更新库存
        um.execute();

        // The header goes back to draft, and SyncStatus_ 0 marks it for re-synchronisation.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0);// 未同步办事处
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 如果有进销系统， 通知进销系统，已撤销
        SyncERP sync = new SyncERP(this);
        DataSet dsErp = new DataSet();
        dsErp.head().copyValues(cdsTranH.current());
        dsErp.appendDataSet(cdsTranB);
        sync.upload(this.dataIn(), "TranAH", dsErp);

        // When the document date's month difference from today is negative, a background stock
        // recalculation for this document number is queued through AsyncService.
        if (cdsTranH.getFastDate("TBDate_").subtract(DateType.Month, new FastDate()) < 0) {
            // 历史月份撤销，调用服务回算库存
            AsyncService svr = new AsyncService(this);
            svr.setSign(StockServices.SvrAutoTBCalStock.execute);
            svr.dataIn().head().setValue("TBNo_", tbNo);
            svr.setSubject("调拨单跨月撤销库存回算" + tbNo);
            svr.exec();
        }

        // 记录操作日志
        String tempStr = String.format("%s 撤消了已生效的调拨单据 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        // When the corp tracks item validity dates, they are recalculated from the document date.
        if (CorpConfig.validityDate(this))// 物品有效期
            AdminTools.ValidityDate(this, cdsTranH.getFastDate("TBDate_"), true);

        // For corps 212011 and 212016, the AL document that posting created for this transfer is
        // undone and voided.
        if ("212011".equals(this.getCorpNo()) || "212016".equals(this.getCorpNo())) {
            this.cancelAL(tbNo);
        }

        // Every registered TAppTranAH_updateStatus0Impl plugin is given the document number, after
        // all stock and header changes are made.
        List<TAppTranAH_updateStatus0Impl> pluginList = PluginsFactory.getPluginsList(this, TAppTranAH_updateStatus0Impl.class);
        for (TAppTranAH_updateStatus0Impl plugin : pluginList) {
            plugin.cancelAO(this, tbNo);
        }

        return true;
    }


    /**
     * Withdraws a document from workflow back to draft. The workflow layer is updated first, then
     * the header is re-read, and a posted document is refused.
     */
    public boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        if (Utils.isEmpty(tbNo)) {
            throw new DataValidateException("单号不允许为空");
        }
        // WorkflowConfig.updateFlowH_B runs before the header lookup, so it sees the number even
        // when the header checks below then throw.
        WorkflowConfig.updateFlowH_B(this, tbNo);
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "TranB3H");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsH.open();
        if (dsH.eof())
            throw new TBNoNotFindException(tbNo);
        if (dsH.getInt("Status_") == 1)
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        // 撤回工作流流转中的单据
        dsH.edit();
        // Only Status_ and the updater change. Final_ and the lines are left as they are, because
        // a document still in workflow never posted stock.
        dsH.setValue("Status_", 0);
        dsH.setValue("UpdateUser_", this.getUserCode());
        dsH.setValue("UpdateDate_", new Datetime());
        dsH.post();
        return true;
    }

    /**
     * manageNo is the transfer number, which createH stores as ManageNo_ of the AL document it
     * builds. Only posted AL documents (Status_ 1) are found.
     */
    private void cancelAL(String manageNo) throws ServiceException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and ManageNo_='%s' and Status_=1", "TranD2H", this.getCorpNo(), manageNo);
        ds.openReadonly();
        if (ds.eof()) {
            return;
        }
        // Only the first matching AL document is handled. It is first undone to status 0 with
        // AutoCancel, then voided with status -1, and each call throws if it fails.
        String alNo = ds.getString("TBNo_");
        StockServices.TAppTranAL.update_status.callLocal(this, DataRow.of("TBNo_", alNo, "Status_", 0, "AutoCancel", true)).isOkElseThrow();
        StockServices.TAppTranAL.update_status.callLocal(this, DataRow.of("TBNo_", alNo, "Status_", -1)).isOkElseThrow();
    }

    /**
     * 将草稿单据生效
     *
     * @param cdsTranH
     * @param cdsTranB
     * @param tbNo
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    private boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws ServiceException, DataException {
        // Opens the document and requires its header. Workflow is checked first, because a
        // document held by workflow must not post stock.
        OpenTranDetail(cdsTranH, cdsTranB, tbNo);

        TBType tb = TBType.ofElseThrow(cdsTranH.getString("TB_"));
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // 如果有启用流程，且流程未通过则返回，不往下执行生效
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(this, tb);
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(this, flowClass);
            // When the workflow check does not pass, the header moves to status 2 and WorkFlow_ is
            // flagged in the output. The method returns true, so update_status commits status 2
            // but skips the U9 sync and the cost queue.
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

        // The same-warehouse rule is checked again at posting, because header fields can change
        // after the draft was saved.
        if (cdsTranH.getString("SrcWHCode_").equals(cdsTranH.getString("TarWHCode_"))) {
            throw new DataValidateException("源头存储仓别与目标存储仓别一致，无法执行调拨作业！");
        }

        boolean isAsync = this.dataIn().head().getBoolean("isAsync");
        // 检查用户是否有生效的权限，如果没有无调拨生效权限是不允许生效的
        PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
        // 同步数据的时候不检查用户权限
        DataValidateException.stopRun("您没有调拨单生效权限，不允许生效！", !ps.isFinish() && !isAsync);
        // 单据日期大于当月的不允许生效
        if (cdsTranH.getDatetime("TBDate_").toMonthBof().after(new Datetime().toMonthBof())) {
            throw new DataValidateException(String.format("单据日期 %s 大于当月，不允许生效", cdsTranH.getFastDate("TBDate_")));
        }

        boolean isMenusSecurity = CusMenus.isOrderMenu(this, "FrmPartSecurity");
        MysqlQuery cdsTmp1 = null;
        MysqlQuery cdsTmp2 = null;
        // With anti-counterfeit codes enabled, validatePartSecurity must pass before any stock
        // change. The two helper queries are reused for every line.
        if (isMenusSecurity) {
            cdsTmp1 = new MysqlQuery(this);
            cdsTmp2 = new MysqlQuery(this);
            // 防伪码校验内容
            this.validatePartSecurity(tbNo);
        }
        // Status is captured before any change. Later, status 4 skips the remote cloud stock
        // check, and only status 0 lets checkUpdateByCsm send a queue message.
        int status = cdsTranH.getInt("Status_");
        // 判断月份锁定情况
        TAppACLockedSet.checkBusinessColse(this, cdsTranH.getFastDate("TBDate_").format("yyyyMM"));
        // 已生效的单据不允许重复生效，同步数据除外
        if ((status != 1 && status != 3 && status != 4) || isAsync) {
            if (cdsTranH.getInt("Status_") == -1) {
                throw new DataValidateException("不可以确认已作废单据！");
            }
            // 131001 生效时检查异动原因
            if ("131001".equals(this.getCorpNo())) {
                String remark = cdsTranH.getString("Remark_");
                if (Utils.isEmpty(remark))
                    throw new DataValidateException("异动原因为空，生效失败！");
            }

            // With UpdateTBDateToEffectiveDate on, the document date becomes today before the
            // UpdateManager reads it. Stock then books into today's month, while the lock check
            // above used the old date.
            cdsTranH.edit();
            if (UpdateTBDateToEffectiveDate.isOn(this))
                cdsTranH.setValue("TBDate_", new FastDate());
            cdsTranH.post();

            // 校验单身的内容
            if (cdsTranB.eof()) {
                throw new DataValidateException("单身记录为空，不允许确认单据！");
            }
            // 判断调入仓是否为在途仓
            String tarCode = cdsTranH.getString("TarWHCode_");
            Optional<StockCWListEntity> tarWHCode = EntityQuery.findOne(this, StockCWListEntity.class, cdsTranH.getString("TarWHCode_"));
            Optional<StockCWListEntity> endWHCode = EntityQuery.findOne(this, StockCWListEntity.class, cdsTranH.getString("EndWHCode_"));

            StockCWListEntity.RepairedCWEnum tarRepairedCW = tarWHCode.map(StockCWListEntity::getRepairedCW_).orElse(StockCWListEntity.RepairedCWEnum.标准仓);
            StockCWListEntity.RepairedCWEnum endRepairedCW = endWHCode.map(StockCWListEntity::getRepairedCW_).orElse(StockCWListEntity.RepairedCWEnum.标准仓);
            // An in-transit target needs an end warehouse that is not itself in transit.
            // WayStatus_ 1 marks the document in transit, and the arrival and logistics searches
            // filter on it.
            if (tarRepairedCW == StockCWListEntity.RepairedCWEnum.在途仓) {
                // 如果存在在途仓，则判断是否填写终点仓，终点仓不能为在途仓
                if (Utils.isEmpty(cdsTranH.getString("EndWHCode_"))) {
                    throw new DataValidateException("调入仓别的属性为在途仓，终点仓不允许为空！");
                }
                if (endRepairedCW == StockCWListEntity.RepairedCWEnum.在途仓) {
                    throw new DataValidateException("调入仓别的属性为在途仓，终点仓别的属性不允许为在途仓");
                }

                // 更新在途状态
                cdsTranH.edit();
                cdsTranH.setValue("WayStatus_", 1);
                cdsTranH.post();
            }

            // 判断单据是否存在云仓
            String srcCode = cdsTranH.getString("SrcWHCode_");
            Optional<StockCWListEntity> srcWHCode = EntityQuery.findOne(this, StockCWListEntity.class, cdsTranH.getString("SrcWHCode_"));
            boolean srcIsCsm = srcWHCode.map(StockCWListEntity::getIsCsm_).orElse(false);
            boolean tarIsCsm = tarWHCode.map(StockCWListEntity::getIsCsm_).orElse(false);
            // When both warehouses are cloud warehouses of the same origin, the transfer must be
            // done as a cloud delegated transfer instead, unless the call is async.
            if (srcIsCsm && tarIsCsm && !isAsync) {
                if (CsmCommonTools.checkCWCodeOrigin(this, new String[]{srcCode, tarCode})) {
                    throw new DataValidateException("调出调入仓别均为同一个云仓归属，请前往云仓进行委托调拨！");
                }
            }

            // 更新库存
            UpdateManager um = new UpdateManager(this);
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());
            um.addBook(new StockTotalBook());
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));
            StockNumLogAppend stockLog1 = new StockNumLogAppend();
            StockNumLogAppend stockLog2 = new StockNumLogAppend();
            LotNo_AH bean = (LotNo_AH) Application.getBean(this, LotNo_AH.class);
            // The map sums quantity per lot-managed part, keeping first-seen order, so the lot
            // status refresh after the loop runs once per part.
            Map<String, Double> items = new LinkedHashMap<>();

            cdsTranB.first();
            while (cdsTranB.fetch()) {
                double num = cdsTranB.getDouble("Num_");
                String lotNo = cdsTranB.getString("LotNo_");
                String partCode = cdsTranB.getString("PartCode_");
                String srcCWCode = cdsTranB.getString("SrcCWCode_");
                // A cloud source is checked against the remote stock count line by line. Remote
                // stock 8 with Num_ 10 gives 8 - 10 < 0, which throws.
                if (srcIsCsm && status != 4 && !isAsync) {
                    // 如果当前调拨单仓别是云仓，则需要远程判断云仓数量
                    double srock = GetCsmStockDetail.getRemoteStockNum(this, partCode, srcCWCode);
                    DataValidateException.stopRun(String.format("商品【%s】在【%s】中库存不足！", partCode, srcCWCode), srock - num < 0);
                }

                if (bean.isUseLotNo(this, partCode)) {
                    if (Utils.isEmpty(lotNo) && !srcIsCsm && !isAsync) {
                        throw new DataValidateException(String.format("商品 %s,%s 已启用批号管理，批号不允许为空！", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")));
                    }
                    // 未填箱规时才更新批号库存
                    if (Utils.isEmpty(cdsTranB.getString("BoxGauge_"))) {
                        // Without a box gauge and from a non-cloud source, the line quantity may
                        // not exceed the stock of its lot in the source warehouse.
                        if (!srcIsCsm && !isAsync && num > SvrLotNo.getLotNoStock(this, srcCWCode, partCode, lotNo))
                            throw new DataValidateException(String.format("商品 %s 扣减批号数量 %s 后将变成负数！", partCode, num));

                        // A positive lot record for the target warehouse is written only when the
                        // target is not a cloud warehouse.
                        if (!tarIsCsm && !isAsync)
                            bean.save(tbNo, cdsTranB.getString("LotNo_"), cdsTranH.getFastDate("TBDate_"),
                                    cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"),
                                    cdsTranB.getString("TarCWCode_"), "");
                        // 按来源单据逐笔扣减调出仓的批号数量
                        if (!srcIsCsm && !isAsync) {
                            DataRow dataRow = new DataRow();
                            dataRow.copyValues(cdsTranB.current());
                            dataRow.setValue("CWCode_", cdsTranB.getString("SrcCWCode_"));
                            DataSet data = SvrLotNo.searchSrcNo(this, dataRow);
                            double total = cdsTranB.getDouble("Num_");
                            while (data.fetch()) {
                                if (data.getDouble("Num_") >= total) {
                                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"),
                                            total * -1, cdsTranB.getString("SrcCWCode_"), data.getString("TBNo_"));
                                    break;
                                } else {
                                    bean.save(tbNo, lotNo, cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"),
                                            data.getDouble("Num_") * -1, cdsTranB.getString("SrcCWCode_"), data.getString("TBNo_"));
                                    // The remaining quantity is rounded to four decimals, so
                                    // floating-point leftovers do not add an extra tiny deduction.
                                    total = Utils.roundTo(total - data.getDouble("Num_"), -4);
                                }
                            }
                        }
                    }

                    // 按商品汇总数量
                    if (items.containsKey(cdsTranB.getString("PartCode_"))) {
                        items.put(cdsTranB.getString("PartCode_"), items.get(cdsTranB.getString("PartCode_")) + cdsTranB.getDouble("Num_"));
                    } else {
                        items.put(cdsTranB.getString("PartCode_"), cdsTranB.getDouble("Num_"));
                    }
                }

                // 调出仓扣减库存
                StockData stockData1 = um.add(new StockData());
                stockData1.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData1.setPartCode(cdsTranB.getString("PartCode_"));
                stockData1.setCwCode(cdsTranB.getString("SrcCWCode_"));
                stockData1.setStock(cdsTranB.getDouble("Num_") * -1);
                // 调拨数量
                stockData1.setAhNum(cdsTranB.getDouble("Num_") * -1).setAhAmount(0);
                // 库存记录
                stockLog1.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("SrcCWCode_"), cdsTranB.getDouble("Num_") * -1, 1);

                StockData stockData2 = um.add(new StockData());
                stockData2.setDate(cdsTranH.getFastDate("TBDate_"));
                stockData2.setPartCode(cdsTranB.getString("PartCode_"));
                stockData2.setCwCode(cdsTranB.getString("TarCWCode_"));
                stockData2.setStock(cdsTranB.getDouble("Num_"));
                // 调拨数量
                stockData2.setAhNum(cdsTranB.getDouble("Num_")).setAhAmount(0);
                // 记录库存变化流水
                stockLog2.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"),
                        cdsTranB.getString("PartCode_"), cdsTranB.getString("TarCWCode_"), cdsTranB.getDouble("Num_"), 1);

                // 启用防伪码时，将防伪码转到调入仓，并将防伪码流水设为生效
                if (isMenusSecurity) {
                    // Each security code bound to this line must sit in the source warehouse. It
                    // then moves to the target warehouse, and its transfer records become final.
                    isCwCodeAndAddStatus1(cdsTmp1, cdsTmp2, cdsTranB.getString("SrcCWCode_"), cdsTranB.getString("TarCWCode_"),
                            tbNo, cdsTranB.getString("It_"),
                            String.format("%s,%s", cdsTranB.getString("Desc_"), cdsTranB.getString("Spec_")),
                            cdsTranH.getString("TBDate_"), cdsTranB.getString("Remark_"));
                }

                cdsTranB.edit();
                cdsTranB.setValue("Final_", true);
                cdsTranB.post();
            }

            // 刷新批号的库存数量，状态要不要修改由批号判断
            // 由于一个商品有可能拆分成多行输入，所以必须使用 Map 值汇总的变量 items 来去重循环
            for (String partCode : items.keySet()) {
                // checkLotNo is given the summed quantity for the part. Only when it returns true
                // does the lot status become posted.
                if (!srcIsCsm && !isAsync && bean.checkLotNo(this, tbNo, partCode, items.get(partCode)))
                    bean.updateNum_Status(tbNo, partCode, 1);
            }

            // Queue messages go out before um.execute, but only for calls that are not async.
            if (!isAsync)
                checkUpdateByCsm(srcIsCsm, tarIsCsm, cdsTranH, cdsTranB, status);

            // 执行更新库存
            um.execute();

            // The header is marked posted and final. SyncStatus_ 0 leaves it to be synchronised
            // again.
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 1);
            cdsTranH.setValue("Final_", true);
            cdsTranH.setValue("SyncStatus_", 0);// 未同步办事处
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();

            // 如果有进销系统， 通知进销系统，已生效
            SyncERP sync = new SyncERP(this);
            DataSet dsErp = new DataSet();
            dsErp.head().copyValues(cdsTranH.current());
            dsErp.appendDataSet(cdsTranB);
            sync.upload(this.dataIn(), "TranAH", dsErp);

            if (cdsTranH.getFastDate("TBDate_").subtract(DateType.Month, new FastDate()) < 0) {
                // 历史月份生效，调用服务回算库存
                AsyncService svr = new AsyncService(this);
                svr.setSign(StockServices.SvrAutoTBCalStock.execute);
                svr.dataIn().head().setValue("TBNo_", tbNo);
                svr.setSubject("调拨单跨月生效库存回算" + tbNo);
                svr.exec();
            }

            // 记录操作日志
            String tempStr = String.format("%s 确认了草稿状态的调拨单据 %s", getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);

            // 物品有效期
            if (CorpConfig.validityDate(this))// 物品有效期
                AdminTools.ValidityDate(this, cdsTranH.getFastDate("TBDate_"), true);

            // For corps 212011 and 212016, createAL runs after stock has been updated, so it sees
            // any negative stock this posting left in the source warehouse.
            if ("212011".equals(this.getCorpNo()) || "212016".equals(this.getCorpNo())) {
                this.createAL(cdsTranH);
            }
            // Every registered TAppTranAH_updateStatus1Impl plugin gets the posted header row and
            // the line set.
            List<TAppTranAH_updateStatus1Impl> pluginList = PluginsFactory.getPluginsList(this, TAppTranAH_updateStatus1Impl.class);
            for (TAppTranAH_updateStatus1Impl plugin : pluginList) {
                plugin.createAO(this, cdsTranH.current(), cdsTranB);
            }
        } else {
            throw new DataValidateException("不可以重复确认单据！");
        }
        return true;
    }

    /**
     * 根据调拨方向 src、tar，向云仓推送生效队列
     *
     * @param srcIsCsm   src是否是云仓
     * @param tarIsCsm   tar是否是云仓
     * @param cdsTranH
     * @param cdsTranB
     * @param status     生效前的单据状态
     * @throws ServiceException
     * @throws DataException
     */
    private void checkUpdateByCsm(boolean srcIsCsm, boolean tarIsCsm, MysqlQuery cdsTranH, MysqlQuery cdsTranB, int status)
            throws ServiceException, DataException {
        // Nothing is sent when both sides are cloud warehouses or neither is. A message goes out
        // only when the status before posting was 0, so a document posted from workflow status 2
        // sends none.
        if (srcIsCsm) {
            if (tarIsCsm) {
                return;
            } else {
                if (status == 0) {
                    // Copying the header into the line set's head lets the queue message carry
                    // header and lines together. sendQueue then rewrites the warehouse code in
                    // that head.
                    cdsTranB.head().copyValues(cdsTranH.current());
                    this.sendQueue("SrcWHCode_", cdsTranB, ConsumerType.Finish);
                }
            }
        } else {
            if (tarIsCsm) {
                if (status == 0) {
                    cdsTranB.head().copyValues(cdsTranH.current());
                    this.sendQueue("TarWHCode_", cdsTranB, ConsumerType.Finish);
                }
            }
        }
    }

    /**
     * Maps the local warehouse code in data's head to its cloud counterpart and overwrites that
     * field with the cloud code, changing the caller's data set. A source-side field goes to the
     * outbound queue, anything else to the inbound one.
     */
    private void sendQueue(String field, DataSet data, ConsumerType type) throws DataQueryException {
        ContrastStockcwEntity contrast = CsmCommonTools.getContrastCW(this, data.head().getString(field))
                .orElseThrow(() -> new DataQueryException("当前帐套未申请接入云仓，请检查数据！"));
        data.head().setValue(field, contrast.getNet_cw_code_());
        AbstractObjectSyncQueue<RemoteSyncQueueData> queue = null;
        if ("SrcWHCode_".equals(field)) {
            queue = Application.getBean(QueueAsyncTranOW.class);
        } else {
            queue = Application.getBean(QueueAsyncTranIW.class);
        }
        // The message is pushed to the cloud corp number from the mapping, marked with the
        // consumer type and source type AH.
        queue.pushByCumsumer(this, contrast.getNet_corp_no_(), item -> {
            item.setConsumerType(type);
            item.setData(data).setSrcTB(TBType.AH);
        });
    }


    /**
     * 调拨单生效后，对调出仓为负库存的商品自动生成并生效AL单
     *
     * @param cdsTranH
     * @throws ServiceException
     */
    private void createAL(MysqlQuery cdsTranH) throws ServiceException {
        // Only the two source warehouses named by these literals qualify. A missing AL department
        // in TBOptions also ends the method without creating anything.
        if (!"深圳仓".equals(cdsTranH.getString("SrcWHCode_")) && !"运营仓".equals(cdsTranH.getString("SrcWHCode_"))) {
            return;
        }
        String deptCode = this.getTBDeptCode(TBType.AL.name());
        if (Utils.isEmpty(deptCode))
            return;
        String tbNo = cdsTranH.getString("TBNo_");
        DataSet dataSet = new DataSet();
        this.createH(dataSet, tbNo, cdsTranH.getString("SrcWHCode_"), deptCode);
        this.createB(dataSet, tbNo);
        // When createB found no replacement stock, the data set stays empty and no AL document is
        // made.
        if (dataSet.eof()) {
            // 不存在缺料商品，直接返回
            return;
        }
        // The AL document is appended and then posted through the AL service. Either call throws
        // on failure, which aborts the caller's transaction.
        DataRow headOut = StockServices.TAppTranAL.append.callLocal(this,
                        dataSet)
                .getHeadOutElseThrow();
        String alNo = headOut.getString("TBNo_");
        StockServices.TAppTranAL.update_status.callLocal(this,
                        DataRow.of("TBNo_", alNo, "Status_", 1))
                .isOkElseThrow();
    }

    /**
     * Builds an AL header whose two warehouses are the same one. ManageNo_ holds the transfer
     * number, and cancelAL later finds the AL document by it.
     */
    private void createH(DataSet dataSet, String manageNo, String cwCode, String deptCode) {
        DataRow headIn = dataSet.head();
        headIn.setValue("TB_", TBType.AL.name());
        headIn.setValue("TBDate_", new FastDate());
        headIn.setValue("DeptCode_", deptCode);
        headIn.setValue("SalesCode_", this.getUserCode());
        headIn.setValue("WHCode0_", cwCode);
        headIn.setValue("WHCode1_", cwCode);
        headIn.setValue("Status_", 0);
        headIn.setValue("Final_", false);
        headIn.setValue("ManageNo_", manageNo);
    }

    /**
     * Finds transfer lines whose part has negative current-month stock in the source warehouse
     * after posting. It covers each shortage from other parts with the same description in that
     * warehouse.
     */
    private void createB(DataSet dataSet, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.PartCode_,sn.Stock_,p.Desc_,p.Spec_,p.Unit_,b.Remark_,p.ListUP_,b.SrcCWCode_");
        ds.add("from %s b", "TranB3B");
        ds.add("inner join %s sn on sn.CorpNo_='%s' and sn.YM_=%s and sn.PartCode_=b.PartCode_ and sn.CWCode_=b.SrcCWCode_",
                "StockNum", this.getCorpNo(), new Datetime().getYearMonth());
        ds.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and sn.Stock_<0", this.getCorpNo(), tbNo);
        ds.open();
        MysqlQuery query6 = new MysqlQuery(this);
        while (ds.fetch()) {
            // The shortage is the negated stock. Stock of -10 gives 10 to take out of other parts,
            // and the same 10 is the planned inbound amount.
            double outNum = ds.getDouble("Stock_") * -1;
            double inNum = ds.getDouble("Stock_") * -1;
            String partCode = ds.getString("PartCode_");
            String desc = ds.getString("Desc_");
            DataSet data = this.getOtherPart(query6, partCode, desc, ds.getString("SrcCWCode_"));
            // When no other part shares the description, no lines are written for this part, not
            // even the inbound one.
            if (data.eof()) {
                continue;
            }
            // Donor parts come highest stock first. Each donor gives up to what is still missing,
            // and the loop stops at the first donor with no positive stock.
            while (data.fetch() && outNum != 0) {
                double stock = data.getDouble("Stock_");
                if (stock <= 0) {
                    break;
                }
                if (outNum <= stock) {
                    stock = outNum;
                }
                // With donors holding 6, 3 and 0 against a shortage of 10, the out lines take 6
                // and 3, then the 0 stops the loop with 1 still missing.
                outNum -= stock;
                dataSet.append();
                dataSet.setValue("Type_", false);
                dataSet.setValue("PartCode_", data.getString("PartCode_"));
                dataSet.setValue("Desc_", data.getString("Desc_"));
                dataSet.setValue("Spec_", data.getString("Spec_"));
                dataSet.setValue("Unit_", data.getString("Unit_"));
                dataSet.setValue("CurStock_", data.getDouble("Stock_"));
                dataSet.setValue("Num_", stock);
                dataSet.setValue("OriUP_", data.getDouble("ListUP_"));
                dataSet.setValue("OriAmount_", stock * data.getDouble("ListUP_"));
                dataSet.setValue("Final_", false);
            }
            // What stays uncovered is taken off the inbound quantity. In the example above, the
            // inbound line is 10 - 1 = 9.
            if (outNum > 0) {
                inNum -= outNum;
            }
            // The inbound line (Type_ true) for the short part records the covered quantity and
            // the part's negative current stock.
            dataSet.append();
            dataSet.setValue("Type_", true);
            dataSet.setValue("PartCode_", partCode);
            dataSet.setValue("Desc_", ds.getString("Desc_"));
            dataSet.setValue("Spec_", ds.getString("Spec_"));
            dataSet.setValue("Unit_", ds.getString("Unit_"));
            dataSet.setValue("CurStock_", ds.getDouble("Stock_"));
            dataSet.setValue("Remark_", ds.getString("Remark_"));
            dataSet.setValue("Num_", inNum);
            dataSet.setValue("OriUP_", ds.getDouble("ListUP_"));
            dataSet.setValue("OriAmount_", inNum * ds.getDouble("ListUP_"));
            dataSet.setValue("Final_", false);
        }
    }

    /**
     * Selects other parts with the same description, a different code and Used_ below 2, with
     * their current-month stock in the given warehouse, highest first. The passed query is
     * cleared, reused and returned.
     */
    private DataSet getOtherPart(MysqlQuery query, String partCode, String desc, String cwCode) {
        query.clear();
        query.add("select p.Code_ as PartCode_,p.Desc_,p.Spec_,p.Unit_,p.ListUP_,sn.Stock_");
        query.add("from %s p", "PartInfo");
        query.add("inner join %s sn on p.CorpNo_=sn.CorpNo_ and sn.YM_=%s and p.Code_=sn.PartCode_ and sn.CWCode_='%s'", "StockNum", new Datetime().getYearMonth(), cwCode);
        query.add("where p.CorpNo_='%s' and p.Code_<>'%s' and p.Desc_='%s' and p.Used_<2", this.getCorpNo(), partCode, desc);
        query.add("order by sn.Stock_ desc");
        query.open();
        return query;
    }

    /**
     * Returns the default department set for a document type in TBOptions, or an empty string when
     * none is set.
     */
    private String getTBDeptCode(String tb) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select DeptCode_ from %s", "TBOptions");
        ds.add("where CorpNo_='%s' and TB_='%s'", this.getCorpNo(), tb);
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString("DeptCode_");
    }

    /**
     * 调拨单据验证，做防伪码时有用
     *
     * @param tbNo
     * @throws DataException
     */
    private void validatePartSecurity(String tbNo) throws DataException {
        // 调拨单单身商品及数量
        MysqlQuery dsB = new MysqlQuery(this);
        // Every line must match its scanned security codes. Lines are read from TranB3B, and scan
        // counts are grouped per document and line from transecurity.
        dsB.add("select TBNo_,It_,PartCode_,Num_,Desc_,Spec_ from %s", "TranB3B");
        dsB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsB.open();
        // 已扫描的防伪码数量
        MysqlQuery dsPart = new MysqlQuery(this);
        dsPart.add("select TBNo_,It_,PartCode_,count(*) as ScanNum from %s", "transecurity");
        dsPart.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        dsPart.add("group by TBNo_,It_");
        dsPart.open();
        // 防伪码表是否存在此商品
        MysqlQuery ds = new MysqlQuery(this);
        while (dsB.fetch()) {
            String partCode = dsB.getString("PartCode_");
            // A line with scans needs a scan count equal to its quantity read as an integer. A
            // line with Num_ 5 and 4 scans is refused.
            if (dsPart.locate("TBNo_;It_", dsB.getString("TBNo_"), dsB.getString("It_"))) {
                int num = dsB.getInt("Num_");
                int scanNum = dsPart.getInt("ScanNum");
                if (num != scanNum)
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 入库数量 %s 已扫描数量 %s，二者不一致，不允许生效！", tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_"), num, scanNum));
            } else {
                // 该单身未扫描防伪码，若该商品存在防伪码，就不允许生效
                if (existsScan(ds, partCode))
                    throw new DataValidateException(String.format("%s-%s 商品[%s,%s] 还未扫描，不允许生效！", tbNo, dsB.getString("It_"), dsB.getString("Desc_"), dsB.getString("Spec_")));
            }
        }
    }

    /**
     * 商品是否在防伪码表出现过
     *
     * @param ds
     * @param partCode
     * @return
     */
    private boolean existsScan(MysqlQuery ds, String partCode) {
        // Only existence matters, so at most one row is fetched.
        ds.clear();
        ds.setMaximum(1);
        ds.add("select * from %s where CorpNo_='%s' and PartCode_='%s'", "partsecurity", this.getCorpNo(), partCode);
        ds.open();
        return !ds.eof();
    }

    /**
     * @param ds
     * @param ds2
     * @param srcCwCode
     * @param tarCWCode
     * @param ahNo
     * @param ahIt
     * @throws DataValidateException
     */
    private void isCwCodeAndAddStatus1(MysqlQuery ds, MysqlQuery ds2, String srcCwCode, String tarCWCode,
                                       String ahNo, String ahIt, String descDesc, String tbDate, String remark)
            throws DataValidateException {
        // Security codes bound to this document line must all sit in the source warehouse before
        // they move. One mismatch throws and stops the posting.
        ds.clear();
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AHNo_='%s' and AHIt_='%s'", this.getCorpNo(), ahNo, ahIt);
        ds.open();
        while (ds.fetch()) {
            if (!srcCwCode.equals(ds.getString("CWCode_")))
                throw new DataValidateException(String.format("商品[%s]二者仓别不一致，不允许生效！", descDesc));
            ds.edit();
            ds.setValue("CWCode_", tarCWCode);
            ds.post();
        }
        ds2.clear();
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), ahNo, ahIt);
        ds2.open();
        // Transfer records of this line get the document date and target warehouse and become
        // final. A remark is written only when the line has one.
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("TBDate_", tbDate);
            ds2.setValue("CWCode_", tarCWCode);
            if (!"".equals(remark))
                ds2.setValue("Remark_", remark);
            ds2.setValue("Final_", true);
            ds2.post();
        }
    }

    /**
     * 调拨单撤回，修改 防伪码关联
     *
     * @param ds1
     * @param ds2
     * @param ahNo
     * @param ahIt
     * @param srcCWCode
     */
    private void isCwCodeAndAddStatus0(MysqlQuery ds1, MysqlQuery ds2, String ahNo, String ahIt, String srcCWCode) {
        // Reverses isCwCodeAndAddStatus1 for one line: its transfer records become non-final, and
        // its bound security codes move back to the source warehouse.
        ds1.clear();
        ds1.add("select * from %s", "transecurity");
        ds1.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), ahNo, ahIt);
        ds1.open();
        while (ds1.fetch()) {
            ds1.edit();
            ds1.setValue("Final_", false);
            ds1.post();
        }
        ds2.clear();
        ds2.add("select * from %s", "partsecurity");
        ds2.add("where CorpNo_='%s' and AHNo_='%s' and AHIt_='%s'", this.getCorpNo(), ahNo, ahIt);
        ds2.open();
        while (ds2.fetch()) {
            ds2.edit();
            ds2.setValue("CWCode_", srcCWCode);
            ds2.post();
        }
    }

    /**
     * Voids a draft. It needs the recycle permission, with no async bypass, and refuses documents
     * already voided or marked final.
     */
    private boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String ATBNo)
            throws TBNoNotFindException, DataValidateException {
        // 打开单据信息并校验
        OpenTranDetail(cdsTranH, cdsTranB, ATBNo);

        // 检查用户是否有作废权限
        PassportRecord ps = new PassportRecord(this, "stock.tran.ah");
        DataValidateException.stopRun("您没有调拨单作废权限，不允许作废！", !ps.isRecycle());

        // 不可重复作废，也不可作废已生效的单据
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        // The Final_ flag, not the status, decides whether the document has posted stock. A final
        // document must be undone before it can be voided.
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        // 更新为作废状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);// 未同步办事处
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        // 防伪码启用
        if (CusMenus.isOrderMenu(this, "FrmPartSecurity")) {
            // 先解绑，再删除防伪码流水
            this.changePartSecurity(ATBNo);
            MysqlQuery ds = new MysqlQuery(this);
            while (cdsTranB.fetch()) {
                this.deleteTransecurity(ds, ATBNo, cdsTranB.getString("It_"), "");
            }
        }

        ((LotNo_AH) Application.getBean(this, LotNo_AH.class)).delete(this, ATBNo);

        // 记录操作信息
        String tempStr = String.format("%s 作废了草稿状态的调拨单据 %s", getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * 调拨单作废后清除防伪码关联
     *
     * @param ahNo
     */
    private void changePartSecurity(String ahNo) {
        // Clears the document binding of every security code bound to this transfer, so the codes
        // can be scanned into another document.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and AHNo_='%s'", this.getCorpNo(), ahNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("AHNo_", "");
            ds.setValue("AHIt_", 0);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
    }

    /**
     * 删除防伪码表记录
     *
     * @param ds
     * @param ahNo
     * @param ahIt
     */
    private void deleteTransecurity(MysqlQuery ds, String ahNo, String ahIt, String securityCode) {
        // An empty securityCode deletes every transfer record of the line. A non-empty one deletes
        // only that code's record.
        ds.clear();
        ds.add("select * from %s", "transecurity");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), ahNo, ahIt);
        if (!"".equals(securityCode))
            ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        while (ds.fetch()) {
            ds.delete();
        }
    }

    /**
     * 录入或修改调拨单
     *
     * @return
     * @throws DataException
     */
    public boolean append() throws TBNoNotFindException, DataException {
        // Creating a new transfer and editing an existing one both run the same Save.
        return Save();
    }

    public boolean modify() throws TBNoNotFindException, DataException {
        return Save();
    }

    /**
     * Dispatches the requested status: -1 voids, 0 undoes a posting and 1 posts, and any other
     * value throws. The transaction commits only when the chosen step returns true.
     */
    public boolean update_status() throws ServiceException, DataException {
        boolean result = false;
        int status = this.dataIn().head().getInt("Status_");
        String tbNo = this.dataIn().head().getString("TBNo_");
        // 启用事务
        try (Transaction tx = new Transaction(this)) {
            // 打开单据信息并校验
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            switch (status) {
                case -1:
                    result = UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    result = UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    result = UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }
            if (result)
                tx.commit();
        }

        // 同步U9，并推送成本计算队列
        if (result && !dataOut().head().getBoolean("WorkFlow_") && !dataIn().head().getBoolean("NotSendQueue_")) {
            Optional<SearchU9Impl> pluginsOne = PluginsFactory.getPluginsOne(this, SearchU9Impl.class);
            if (pluginsOne.isPresent())
                pluginsOne.get().syncToU9(this, tbNo, status);
            // With moving weighted average costing, undoing and posting both queue a local cost
            // price recalculation for the document and its new status.
            if (status == 0 || status == 1) {
                CostCalMethod.CostCalMethodEnum method = CostCalMethod.getMethod(this);
                if (method == CostCalMethod.CostCalMethodEnum.移动加权平均) {
                    CostPriceData data = new CostPriceData(tbNo, status);
                    QueueCostPrice queue = new QueueCostPrice();
                    queue.appendToLocal(this, data);
                }
            }
        }
        return result;
    }

    /**
     * Opens a document that must exist, throwing TBNoNotFindException when its header is missing.
     */
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException {
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
    }

    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean AllowEof)
            throws TBNoNotFindException {
        // Queries in this file build their SQL with add() and use clear() before reuse, so callers
        // pass newly created queries here. The lines are opened even when an allowed header is
        // missing.
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_='%s'", "TranB3H",
                this.getCorpNo(), tbNo);
        cdsTranH.open();
        if ((!AllowEof) && cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);

        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB3B",
                this.getCorpNo(), tbNo);
        cdsTranB.open();
    }

    /**
     * 报表打印
     *
     * @return
     */
    public boolean GetReportData1() {
        // Fills print data. The head takes header fields plus company name, printing user and
        // applicant name, and the body takes the lines with part details joined in.
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,TBNo_,SrcWHCode_,TarWHCode_,ManageNo_,AppUser_,Remark_");
        cdsTmp.add("from %s", "TranB3H");
        cdsTmp.add("where CorpNo_=N'%s' and TBNo_=N'%s'", this.getCorpNo(), dataIn().head().getString("TBNo_"));
        cdsTmp.open();
        // An unknown document number leaves the head empty, but the line query still runs.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("OurCorpName_", app.getCorpName());
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("SrcWHCode_", cdsTmp.getString("SrcWHCode_"));
            cdsTranH.setValue("TarWHCode_", cdsTmp.getString("TarWHCode_"));
            cdsTranH.setValue("ManageNo_", cdsTmp.getString("ManageNo_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("PrintUser_", UserList.getName(getUserCode()));
            String appUser = cdsTmp.getString("AppUser_");
            cdsTranH.setValue("AppUser_", UserList.getName(appUser));
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
        }

        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,pi.DefaultCW_,pi.EnDesc_,pi.EnSpec_,");
        cdsTmp.add("pi.BoxNum_,pi.BoxUnit_,b.Num_,b.Remark_,b.Stock_,b.SrcCWCode_,b.TarCWCode_");
        cdsTmp.add("from %s b", "TranB3B");
        cdsTmp.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        cdsTmp.add("where b.CorpNo_=N'%s' and b.TBNo_=N'%s'", this.getCorpNo(),
                dataIn().head().getString("TBNo_"));
        cdsTmp.open();

        cdsTranB.appendDataSet(cdsTmp);
        cdsTranB.first();
        while (!cdsTranB.eof()) {
            // 小包装数量
            if (cdsTranB.getDouble("BoxNum_") != 0)
                cdsTranB.setValue("PackageNum", Utils.roundTo(cdsTranB.getDouble("Num_") / cdsTranB.getDouble("BoxNum_"), -3));
            else
                cdsTranB.setValue("PackageNum", cdsTranB.getDouble("Num_"));

            cdsTranB.next();
        }
        cdsTranB.first();
        // 按仓位编号排序
        if (CorpConfig.showPartDefaultCW(this)) {
            cdsTranB.setSort("DefaultCW_");
            while (cdsTranB.fetch())
                cdsTranB.setValue("It_", cdsTranB.recNo());
        }
        return true;
    }

    // 导入时查询商品资料
    public boolean search_Import() throws DataValidateException {
        // Looks up a part for import by Code_ when that field exists in the head, otherwise by
        // Barcode_. Exactly one match is needed, and its code, description, spec and unit are
        // returned.
        boolean Result = false;
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        String partCode;
        if (this.dataIn().head().exists("Code_")) {
            f.byField("Code_", this.dataIn().head().getString("Code_"));
            partCode = this.dataIn().head().getString("Code_");
        } else {
            f.byField("Barcode_", this.dataIn().head().getString("Barcode_"));
            partCode = this.dataIn().head().getString("Barcode_");
        }
        f.add(String.format("select Code_ as PartCode_,Desc_,Spec_,Unit_ from %s", "PartInfo"));
        MysqlQuery cdsTmp = f.open();
        if (cdsTmp.eof())
            throw new DataValidateException(String.format("没有找到商品料号 %s ，此笔数据无法导入！", partCode));
        else {
            // More than one match is refused, so an ambiguous barcode is not imported.
            if (cdsTmp.size() != 1)
                throw new DataValidateException(String.format("商品料号 %s 在系统中重复 ，此笔数据不予导入！", partCode));
            else {
                this.dataOut().head().copyValues(cdsTmp.current());
                Result = true;
            }
        }
        return Result;
    }

    /**
     * 导入更新单身库存数量
     *
     * @return
     * @throws DataValidateException
     */
    public boolean updateAHBStock() throws DataValidateException {
        // Writes the stock figure of each input row onto the document line with the same part
        // code. The document number and each part code are checked first.
        DataSet dataIn = this.dataIn();
        String tbNo = this.dataIn().head().getString("TBNo_");
        DataValidateException.stopRun("单据编号不允许为空！", tbNo, "");
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            DataValidateException.stopRun("需更新库存的商品料号不允许为空！", partCode, "");
            double stock = dataIn.getDouble("Stock_");
            this.updateStock(tbNo, partCode, stock);
        }
        return true;
    }

    /**
     * 防伪码绑定 调拨单:没有流程
     */
    public boolean appendSecurityAH() throws DataException {
        // Binds one scanned security code to a line of a draft transfer. The code must exist, be
        // in stock (Status_ 1), have no pending draft record, and belong to a part on the
        // document.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        DataValidateException.stopRun("调拨单号不允许为空！", !headIn.hasValue("AHNo_"));
        String securityCode = headIn.getString("SecurityCode_");
        String ahNo = headIn.getString("AHNo_");
        String ahIt = headIn.getString("AHIt_");

        String corpNo = this.getCorpNo();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", corpNo);
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        DataValidateException.stopRun("此防伪码不存在，不允许扫描！", ds.eof());
        DataValidateException.stopRun("尚未入库，不允许扫描！", ds.getInt("Status_") != 1);
        // 防伪码未绑定单据
        MysqlQuery dsTran = new MysqlQuery(this);
        dsTran.add("select * from %s", "transecurity");
        // Any non-final transfer record for the code, on any document, blocks the scan.
        dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
        dsTran.setMaximum(1);
        dsTran.open();
        if (!dsTran.eof())
            throw new DataQueryException(String.format("此防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
        // 防伪码是否在调拨单中
        MysqlQuery dsBR = new MysqlQuery(this);
        dsBR.add("select * from %s", "TranB3B");
        dsBR.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), ahNo, ds.getString("PartCode_"));
        dsBR.open();
        DataValidateException.stopRun(String.format("该防伪码 %s 对应商品不在此调拨单中！", securityCode), dsBR.eof());

        String it = dsBR.getString("It_");
        if (dsBR.size() > 1) {
            // 如果存在多笔同一商品时，逐笔判断防伪码数量是否小于存在数量
            while (dsBR.fetch()) {
                it = dsBR.getString("It_");
                MysqlQuery dsPart = new MysqlQuery(this);
                dsPart.add("select count(*) as ScanNum from %s", "transecurity");
                dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), ahNo, it);
                dsPart.open();
                if (dsPart.getDouble("ScanNum") < dsBR.getDouble("Num_")) {
                    break;
                }
            }
        }
        // The caller's AHIt_ is replaced by the chosen line. That line is returned in the output
        // head.
        ahIt = it;
        ds.edit();
        ds.setValue("AHNo_", ahNo);
        ds.setValue("AHIt_", ahIt);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        // 添加绑定防伪码流水
        this.addTransecurity(ahNo, ahIt, securityCode, ds.getString("PartCode_"));

        dataOut().head().setValue("AHIt_", ahIt);
        return true;
    }

    // 按外箱箱码将防伪码绑定到调拨单: 无流程
    public DataSet appendSecurityAHAll(IHandle handle, DataRow headIn) throws DataException {
        // Binds every security code in an outer box. The codes are handled one at a time with the
        // same rules as appendSecurityAH, inside one transaction, so any refused code leaves none
        // bound.
        try (Transaction tx = new Transaction(this)) {
            String outBoxCode = headIn.getString("OutBoxCode_");
            String ahNo = headIn.getString("AHNo_");
            String ahIt = headIn.getString("AHIt_");
            DataValidateException.stopRun("外箱箱码不允许为空！", Utils.isEmpty(outBoxCode));
            DataValidateException.stopRun("调拨单号不允许为空！", Utils.isEmpty(ahNo));

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "partsecurity");
            ds.add("where CorpNo_='%s'", this.getCorpNo());
            ds.add("and OutBoxCode_='%s'", outBoxCode);
            ds.open();
            DataValidateException.stopRun("不存在此外箱箱码！", ds.eof());

            while (ds.fetch()) {
                String securityCode = ds.getString("SecurityCode_");
                DataValidateException.stopRun(String.format("该外箱箱码存在防伪码 %s 还未入库，不允许进行调拨扫描！", securityCode), ds.getInt("Status_") != 1);
                // 防伪码未绑定单据
                MysqlQuery dsTran = new MysqlQuery(this);
                dsTran.add("select * from %s", "transecurity");
                dsTran.add("where CorpNo_='%s' and SecurityCode_='%s' and Final_=0", this.getCorpNo(), securityCode);
                dsTran.open();
                if (!dsTran.eof())
                    throw new DataQueryException(String.format("防伪码 %s 已存在草稿单据%s，不允许重复扫描！", securityCode, dsTran.getString("TBNo_")));
                // 防伪码是否在调拨单中
                MysqlQuery dsBR = new MysqlQuery(this);
                dsBR.add("select * from %s", "TranB3B");
                dsBR.add("where CorpNo_='%s' and TBNo_='%s' and PartCode_='%s'", this.getCorpNo(), ahNo, ds.getString("PartCode_"));
                dsBR.open();
                DataValidateException.stopRun(String.format("该防伪码 %s 对应商品不在此调拨单中！", securityCode), dsBR.eof());

                String it = dsBR.getString("It_");
                if (dsBR.size() > 1) {
                    // 如果存在多笔同一商品时，逐笔判断防伪码数量是否小于存在数量
                    while (dsBR.fetch()) {
                        it = dsBR.getString("It_");
                        MysqlQuery dsPart = new MysqlQuery(this);
                        dsPart.add("select count(*) as ScanNum from %s", "transecurity");
                        dsPart.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), ahNo, it);
                        dsPart.open();
                        if (dsPart.getDouble("ScanNum") < dsBR.getDouble("Num_")) {
                            break;
                        }
                    }
                }
                ahIt = it;
                ds.edit();
                ds.setValue("AHNo_", ahNo);
                ds.setValue("AHIt_", ahIt);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();

                // 添加绑定防伪码流水
                this.addTransecurity(ahNo, ahIt, securityCode, ds.getString("PartCode_"));

                // When the box holds several codes, the output keeps the line chosen for the last
                // one.
                dataOut().head().setValue("AHIt_", ahIt);
            }
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    // 防伪码解绑，调拨单
    public boolean deleteSecurityAH() throws DataValidateException {
        // Unbinds one security code from its transfer. The code must be bound, and the document
        // must exist and not be posted.
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("防伪码不允许为空！", !headIn.hasValue("SecurityCode_"));
        String securityCode = headIn.getString("SecurityCode_");

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s'", this.getCorpNo());
        ds.add("and SecurityCode_='%s'", securityCode);
        ds.open();
        DataValidateException.stopRun("退回失败，不存在此防伪码！", ds.eof());
        String ahNo = ds.getString("AHNo_");
        DataValidateException.stopRun("退回失败，该防伪码未使用，请先入库再进行退回扫描！", "".equals(ahNo));

        MysqlQuery dsAH = new MysqlQuery(this);
        dsAH.add("select Status_ from %s", "TranB3H");
        dsAH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), ahNo);
        dsAH.open();
        DataValidateException.stopRun(String.format("调拨单 %s 不存在，无法删除防伪码！", ahNo), dsAH.eof());
        DataValidateException.stopRun(String.format("调拨单 %s 已生效，不允许删除防伪码！", ahNo), dsAH.getInt("Status_") == 1);

        MysqlQuery ds2 = new MysqlQuery(this);
        // The transfer record of this code on its bound line is deleted before the code's own
        // binding is cleared.
        this.deleteTransecurity(ds2, ahNo, ds.getString("AHIt_"), securityCode);

        ds.edit();
        ds.setValue("AHNo_", "");
        ds.setValue("AHIt_", 0);
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * 查看调拨单不同状态的信息
     */
    public boolean getDetailData() {
        // Returns a read-only view of one document. The head stays empty when the number is
        // unknown, and the lines are listed with quantities and warehouses.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBNo_,TBDate_,ManageNo_,SrcWHCode_,TarWHCode_,Status_,Remark_");
        cdsTmp.add("from %s", "TranB3H");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTmp.open();
        if(!cdsTmp.eof()){
            cdsTranH.copyValues(cdsTmp.current());
        }

        cdsTmp.clear();
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,SrcCWCode_,TarCWCode_,Num_,Remark_,Stock_,Num1_");
        cdsTmp.add("from %s", "TranB3B");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
        cdsTmp.open();
        cdsTranB.appendDataSet(cdsTmp);

        return true;
    }

    /**
     * 添加日志至防伪码交易表 transecurity
     *
     * @param ahNo
     * @param ahIt
     * @param securityCode
     * @param partCode
     */
    private void addTransecurity(String ahNo, String ahIt, String securityCode, String partCode) {
        // Adds one transfer record for a scanned code, taking its date and type from the document
        // header. Nothing is added when a record for the same document, line and code already
        // exists.
        String corpNo = this.getCorpNo();
        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB3H", corpNo, ahNo);
        dsH.open();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "transecurity", corpNo, ahNo);
        ds.add("and It_=%s and SecurityCode_='%s'", ahIt, securityCode);
        ds.setMaximum(1);
        ds.open();
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", corpNo);
            ds.setValue("TBDate_", dsH.getString("TBDate_"));
            ds.setValue("TB_", dsH.getString("TB_"));
            ds.setValue("TBNo_", ahNo);
            ds.setValue("It_", ahIt);
            ds.setValue("PartCode_", partCode);
            ds.setValue("SecurityCode_", securityCode);
            ds.post();
        }
    }

    /**
     * Only the first line found for the part is updated. Any other lines of that part on the
     * document keep their old stock.
     */
    private void updateStock(String tbNo, String partCode, double stock) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", tbNo);
        f.byField("PartCode_", partCode);
        f.add("select * from %s ", "TranB3B");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("Stock_", stock);
            ds.post();
        }
    }

    /**
     * Lists posted lines of documents that left draft transit state (WayStatus_ not 0), for
     * tracking arrivals. Filters on dates, warehouses, text, customer, management number and part
     * type are optional.
     */
    public boolean searchArrival() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        if (headIn.hasValue("TarCWCode_")) {
            f.byField("b.TarCWCode_", headIn.getString("TarCWCode_"));
        }

        if (headIn.hasValue("EndWHCode_")) {
            f.byField("h.EndWHCode_", headIn.getString("EndWHCode_"));
        }

        if (headIn.hasValue("SearchPart_")) {
            f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "b.Remark_"},
                    headIn.getString("SearchPart_"));
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.Logistics_", "h.TrackNo_", "h.DestinationCWCode_"},
                    headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("CusCode_")) {
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        }

        if (headIn.hasValue("SearchManage_")) {
            f.byLink(new String[]{"b.ManageNo_"}, headIn.getString("SearchManage_"));
        }

        if (headIn.hasValue("PartType_")) {
            f.byLink(new String[]{"pi.PartType_"}, headIn.getString("PartType_"));
        }

        // The input filter uses 1 for not fully arrived and still in transit, 2 for fully arrived
        // but not closed, and any other non-zero value for closed. The computed arrivalStatus
        // column instead uses 0, 1 and 2 for open, arrived and closed.
        if (headIn.getInt("arrivalStatus") != 0) {
            if (headIn.getInt("arrivalStatus") == 1) {
                f.byParam("b.ArrivalNum_<b.Num_ and b.IsFinish_=0 and h.WayStatus_=1");
            } else if (headIn.getInt("arrivalStatus") == 2) {
                f.byParam("b.ArrivalNum_>=b.Num_ and b.IsFinish_=0");
            } else {
                f.byField("b.IsFinish_", true);
            }
        }
        f.byParam("h.WayStatus_<>0");
        // 只显示已生效的单身
        f.byField("b.Final_", 1);
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.ManageNo_,b.Num_,b.ArrivalNum_,b.WayDays_,");
        f.add("(case when b.IsFinish_ then 2 when b.ArrivalNum_>=b.Num_ then 1 else 0 end) as arrivalStatus,h.EndWHCode_,");
        f.add("h.Logistics_,h.TrackNo_,h.DestinationCWCode_,h.CusCode_,b.IsFinish_,b.SrcCWCode_,b.TarCWCode_,b.Remark_");
        f.add("from %s h", "TranB3H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB3B");
        f.add("inner join %s pi on b.corpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by h.TBDate_ desc,b.TBNo_,b.It_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());

        // 设置客户名称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
            // The expected arrival date is the document date plus WayDays_, so a date on the 1st
            // with WayDays_ 15 gives the 16th.
            dataOut().setValue("ArrivalDate", dataOut().getFastDate("TBDate_").inc(DateType.Day, dataOut().getInt("WayDays_")).getDate());
        }
        return true;
    }

    /**
     * 确认遗失
     *
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    public boolean lost() throws ServiceException, DataException {
        // Declares missing goods on in-transit lines, all in one transaction. Each selected line
        // gets a new transfer from its target warehouse to the lost-goods warehouse, posted at
        // once, and the original line is closed.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataValidateException.stopRun("传入数据为空，无法执行！", dataIn.eof());
            StringBuilder str = new StringBuilder();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                int it = dataIn.getInt("It_");
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", "TranB3B");
                ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), tbNo, it);
                ds.open();
                DataValidateException.stopRun(String.format("调拨单%s-%s不存在！", tbNo, it), ds.eof());
                // 生成新单号
                String corpCode = ObvoroCommon.getBelongCorpCode(this);
                String newTBNo = "";
                if ("".equals(corpCode))
                    newTBNo = BuildTBNo.CreateOfTB(this, TBType.AH);
                else
                    newTBNo = BuildTBNo.CreateOfTB(this, TBType.AH, corpCode);
                MysqlQuery dsNewH = new MysqlQuery(this);
                dsNewH.add("select * from %s", "TranB3H");
                dsNewH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
                dsNewH.open();
                // The check guards against a generated number that already exists. The whole batch
                // then throws and commits nothing.
                if (!dsNewH.eof()) {
                    throw new DataQueryException(String.format("此单号%s 已存在，请重新尝试！", newTBNo));
                }
                dsNewH.append();
                dsNewH.setValue("ID_", Utils.newGuid());
                dsNewH.setValue("CorpNo_", this.getCorpNo());
                dsNewH.setValue("TB_", TBType.AH.name());
                dsNewH.setValue("TBNo_", newTBNo);
                dsNewH.setValue("TBDate_", new FastDate());
                dsNewH.setValue("Status_", 0);
                dsNewH.setValue("ManageNo_", tbNo);
                dsNewH.setValue("Final_", false);
                dsNewH.setValue("UpdateUser_", this.getUserCode());
                dsNewH.setValue("UpdateDate_", new Datetime());
                dsNewH.setValue("AppUser_", this.getUserCode());
                dsNewH.setValue("AppDate_", new Datetime());
                dsNewH.setValue("UpdateKey_", Utils.newGuid());
                dsNewH.setValue("CostCorpNo_", corpCode);
                dsNewH.setValue("SrcWHCode_", ds.getString("TarCWCode_"));
                dsNewH.setValue("TarWHCode_", "遗失仓");
                dsNewH.post();
                MysqlQuery dsNewB = new MysqlQuery(this);
                dsNewB.setMaximum(0);
                dsNewB.add("select * from %s", "TranB3B");
                dsNewB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
                dsNewB.open();
                // 新调拨单 遗失数量为调拨单（数量 - 到货数量）
                double num = ds.getDouble("Num_") - ds.getDouble("ArrivalNum_");
                dsNewB.append();
                dsNewB.setValue("CorpNo_", this.getCorpNo());
                dsNewB.setValue("TBNo_", newTBNo);
                dsNewB.setValue("It_", dsNewB.recNo());
                dsNewB.setValue("PartCode_", ds.getString("PartCode_"));
                dsNewB.setValue("Desc_", ds.getString("Desc_"));
                dsNewB.setValue("Spec_", ds.getString("Spec_"));
                dsNewB.setValue("Unit_", ds.getString("Unit_"));
                dsNewB.setValue("Num_", num);
                dsNewB.setValue("Remark_", ds.getString("Remark_"));
                dsNewB.setValue("Final_", false);
                dsNewB.setValue("UpdateKey_", Utils.newGuid());
                dsNewB.setValue("Stock_", ds.getDouble("Stock_"));
                dsNewB.setValue("Unit1_", ds.getString("Unit1_"));
                dsNewB.setValue("Rate1_", ds.getDouble("Rate1_"));
                dsNewB.setValue("Num1_", dsNewB.getDouble("Num_") / dsNewB.getDouble("Rate1_"));
                dsNewB.setValue("SrcCWCode_", dsNewH.getString("SrcWHCode_"));
                dsNewB.setValue("TarCWCode_", dsNewH.getString("TarWHCode_"));
                dsNewB.post();
                MysqlQuery dsH = new MysqlQuery(this);
                MysqlQuery dsB = new MysqlQuery(this);
                // 确认生效遗失调拨单
                this.UpdateStatus1(dsH, dsB, newTBNo);
                str.append(newTBNo).append(",");
                // 原调拨单改为结案状态，修改备注
                ds.edit();
                // The original line is closed, and its remark gains the lost quantity formatted
                // with up to four decimals.
                ds.setValue("IsFinish_", true);
                ds.setValue("Remark_", ds.getString("Remark_") + String.format("，遗失数量%s个", Utils.formatFloat("#.####", num)));
                ds.post();
            }
            if (!Utils.isEmpty(str.toString())) {
                // The new document numbers are returned comma-separated, with the trailing comma
                // removed.
                dataOut().head().setValue("TBNos", str.toString().substring(0, str.toString().length() - 1));
            }

            tx.commit();
        }
        return true;
    }

    /**
     * 确认结案
     *
     * @return
     */
    public boolean finishArrival() throws DataValidateException {
        // Closes or reopens in-transit lines. The head's IsFinish_ chooses which for every row,
        // and each row names a document and line.
        DataRow headIn = dataIn().head();

        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空，无法执行！", dataIn.eof());

        boolean isFinish = headIn.getBoolean("IsFinish_");
        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");
            ds.clear();
            ds.add("select * from %s", "TranB3B");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", this.getCorpNo(), tbNo, it);
            ds.open();
            DataValidateException.stopRun(String.format("调拨单%s-%s不存在！", tbNo, it), ds.eof());
            // Closing needs an open line that has not fully arrived. With Num_ 10 and ArrivalNum_
            // 10, closing is refused as already complete, and reopening needs a closed line.
            DataValidateException.stopRun(String.format("调拨单%s-%s已结案，不允许重复结案！", tbNo, it), isFinish && ds.getBoolean("IsFinish_"));
            DataValidateException.stopRun(String.format("调拨单%s-%s还未结案，不允许反结案！", tbNo, it), !isFinish && !ds.getBoolean("IsFinish_"));
            DataValidateException.stopRun(String.format("调拨单%s-%s已完成，不需要结案！", tbNo, it), isFinish && ds.getDouble("Num_") <= ds.getDouble("ArrivalNum_"));

            ds.edit();
            ds.setValue("IsFinish_", isFinish);
            ds.post();

            // 记录操作日志
            String tempStr = String.format("%s 在 %s %s了调拨单 %s-%d", getSession().getUserName(), new Datetime(), isFinish ? "结案" : "反结案", tbNo, it);
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * 导入到货数据，生成并生效新的调拨单
     *
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    public boolean appendWHList() throws ServiceException, DataException {
        // Imports arrival rows, all in one transaction. Each row creates and posts a new transfer
        // for the arrived quantity and adds it to the source line's arrived count.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            StringBuilder str = new StringBuilder();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                String manageNo = dataIn.getString("ManageNo_");
                String partCode = dataIn.getString("PartCode_");
                String srcCWCode = dataIn.getString("SrcWHCode_");
                DataValidateException.stopRun(String.format("调拨单%s的目标库别没有设置", tbNo), Utils.isEmpty(srcCWCode));
                String tarCWCode = dataIn.getString("TarWHCode_");
                DataValidateException.stopRun(String.format("调拨单%s的终点库别没有设置", tbNo), Utils.isEmpty(tarCWCode));
                double num = dataIn.getDouble("Num_");
                // 生成新单号
                String corpCode = ObvoroCommon.getBelongCorpCode(this);
                String newTBNo = "";
                if ("".equals(corpCode))
                    newTBNo = BuildTBNo.CreateOfTB(this, TBType.AH);
                else
                    newTBNo = BuildTBNo.CreateOfTB(this, TBType.AH, corpCode);
                MysqlQuery dsNewH = new MysqlQuery(this);
                dsNewH.add("select * from %s", "TranB3H");
                dsNewH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
                dsNewH.open();
                if (!dsNewH.eof()) {
                    throw new DataQueryException(String.format("此单号%s 已存在，请重新尝试！", newTBNo));
                }
                dsNewH.append();
                dsNewH.setValue("ID_", Utils.newGuid());
                dsNewH.setValue("CorpNo_", this.getCorpNo());
                dsNewH.setValue("TB_", TBType.AH.name());
                dsNewH.setValue("TBNo_", newTBNo);
                dsNewH.setValue("TBDate_", new FastDate());
                dsNewH.setValue("Status_", 0);
                dsNewH.setValue("ManageNo_", manageNo);
                dsNewH.setValue("Final_", false);
                dsNewH.setValue("UpdateUser_", this.getUserCode());
                dsNewH.setValue("UpdateDate_", new Datetime());
                dsNewH.setValue("AppUser_", this.getUserCode());
                dsNewH.setValue("AppDate_", new Datetime());
                dsNewH.setValue("UpdateKey_", Utils.newGuid());
                dsNewH.setValue("CostCorpNo_", corpCode);
                dsNewH.setValue("SrcWHCode_", srcCWCode);
                dsNewH.setValue("TarWHCode_", tarCWCode);
                dsNewH.post();
                MysqlQuery dsNewB = new MysqlQuery(this);
                dsNewB.setMaximum(0);
                dsNewB.add("select * from %s", "TranB3B");
                dsNewB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
                dsNewB.open();
                MysqlQuery dsOldB = new MysqlQuery(this);
                dsOldB.add("select * from %s", "TranB3B");
                dsOldB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
                dsOldB.add("and ManageNo_='%s'", manageNo);
                dsOldB.add("and PartCode_='%s'", partCode);
                // The source line is found by document number, management number and part. When
                // several match, the first is used.
                dsOldB.open();
                dsNewB.append();
                dsNewB.setValue("CorpNo_", this.getCorpNo());
                dsNewB.setValue("TBNo_", newTBNo);
                dsNewB.setValue("It_", dsNewB.recNo());
                dsNewB.setValue("PartCode_", dsOldB.getString("PartCode_"));
                dsNewB.setValue("Desc_", dsOldB.getString("Desc_"));
                dsNewB.setValue("Spec_", dsOldB.getString("Spec_"));
                dsNewB.setValue("Unit_", dsOldB.getString("Unit_"));
                dsNewB.setValue("Num_", num);
                dsNewB.setValue("Remark_", dsOldB.getString("Remark_"));
                dsNewB.setValue("Final_", false);
                dsNewB.setValue("UpdateKey_", Utils.newGuid());
                dsNewB.setValue("Stock_", dsOldB.getDouble("Stock_"));
                dsNewB.setValue("Unit1_", dsOldB.getString("Unit1_"));
                dsNewB.setValue("Rate1_", dsOldB.getDouble("Rate1_"));
                dsNewB.setValue("Num1_", dsNewB.getDouble("Num_") / dsNewB.getDouble("Rate1_"));
                dsNewB.setValue("SrcCWCode_", dsNewH.getString("SrcWHCode_"));
                dsNewB.setValue("TarCWCode_", dsNewH.getString("TarWHCode_"));
                dsNewB.post();

                // 更新原调拨单到货数量，并根据情况更新WayStatus_
                dsOldB.edit();
                // The arrived quantity is added to the source line before the document-wide check
                // below, so that check already sees this arrival.
                dsOldB.setValue("ArrivalNum_", dsOldB.getDouble("ArrivalNum_") + num);
                dsOldB.post();
                MysqlQuery cdsTmp = new MysqlQuery(this);
                // Arrival is judged per part over the whole document. Part A with 10 sent and 10
                // arrived plus part B with 5 sent and 3 arrived leaves B unfinished, so WayStatus_
                // stays 1.
                cdsTmp.add("select if(sum(Num_)-sum(ArrivalNum_)<=0,1,0) as Finish_ from %s", "TranB3B");
                cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' group by PartCode_", this.getCorpNo(), tbNo);
                cdsTmp.open();
                boolean isFinish = true;
                while (cdsTmp.fetch()) {
                    if (cdsTmp.getInt("Finish_") == 0) {
                        isFinish = false;
                        break;
                    }
                }
                MysqlQuery dsOldH = new MysqlQuery(this);
                dsOldH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranB3H", this.getCorpNo(), tbNo);
                dsOldH.open();
                dsOldH.edit();
                // WayStatus_ 2 marks the document fully arrived. Otherwise it stays or returns to
                // 1, in transit.
                if (isFinish)
                    dsOldH.setValue("WayStatus_", 2);
                else
                    dsOldH.setValue("WayStatus_", 1);
                dsOldH.post();


                MysqlQuery dsH = new MysqlQuery(this);
                MysqlQuery dsB = new MysqlQuery(this);
                // 确认生效导入调拨单
                this.UpdateStatus1(dsH, dsB, newTBNo);
                str.append(newTBNo).append(",");
            }
            if (!Utils.isEmpty(str.toString())) {
                dataOut().head().setValue("TBNos", str.toString().substring(0, str.toString().length() - 1));
            }

            //记录导入日志
            HistoryLevel.Month3.append(this, String.format("%s 导入了亚马逊到货数据-%s，文件笔数：%s",
                    getSession().getUserName(), dataIn.head().getString("FileName_"), dataIn.size()));

            tx.commit();
        }
        return true;
    }


    /**
     * 变更物流信息
     *
     * @return
     * @throws DataValidateException
     * @throws TBNoNotFindException
     */
    public boolean modifyLogistics() throws DataValidateException, TBNoNotFindException {
        // Overwrites the header's logistics fields with the input and edits matching lines by It_.
        // The document status is not checked, so posted documents can be changed.
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

        // 打开单据信息并校验
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        cdsTranH.edit();
        cdsTranH.setValue("TWeight_", headIn.getDouble("TWeight_"));
        cdsTranH.setValue("LogisticsWeight_", headIn.getDouble("LogisticsWeight_"));
        cdsTranH.setValue("TOriAmount_", headIn.getDouble("TOriAmount_"));
        cdsTranH.setValue("TBoxNumber_", headIn.getDouble("TBoxNumber_"));
        cdsTranH.setValue("Logistics_", headIn.getString("Logistics_"));
        cdsTranH.setValue("FastMail_", headIn.getString("FastMail_"));
        cdsTranH.setValue("DestinationCWCode_", headIn.getString("DestinationCWCode_"));
        cdsTranH.setValue("TrackNo_", headIn.getString("TrackNo_"));
        cdsTranH.setValue("CusCode_", headIn.getString("CusCode_"));
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        DataSet dataIn = this.dataIn();
        dataIn.first();
        while (dataIn.fetch()) {
            if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                cdsTranB.edit();
                cdsTranB.setValue("Weight_", dataIn.getDouble("Weight_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("Volume_", dataIn.getDouble("Volume_"));
                cdsTranB.setValue("BoxGauge_", dataIn.getString("BoxGauge_"));
                cdsTranB.setValue("BoxNumber_", dataIn.getDouble("BoxNumber_"));
                // The freight amount is weight times unit price, so 12.5 at 8 gives 100.
                cdsTranB.setValue("OriAmount_", cdsTranB.getDouble("Weight_") * cdsTranB.getDouble("OriUP_"));
                cdsTranB.setValue("PostCode_", dataIn.getString("PostCode_"));
                cdsTranB.setValue("ArrivalCWCode_", dataIn.getString("ArrivalCWCode_"));
                cdsTranB.post();
            }
        }
        return true;
    }

    /**
     * Lists lines of posted, in-transit documents with their logistics data. An optional arrival
     * filter is 1 for not fully arrived and any other non-zero value for fully arrived.
     */
    public boolean searchLogistics() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        f.byField("h.Status_", 1);
        f.byField("h.WayStatus_", 1);
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"h.Logistics_", "h.FastMail_", "b.ArrivalCWCode_", "b.ManageNo_", "b.Desc_", "b.Spec_", "b.PartCode_"},
                    headIn.getString("SearchText_"));
        }

        if (headIn.getInt("ArrivalStatus") != 0) {
            if (headIn.getInt("ArrivalStatus") == 1) {
                f.byParam("b.ArrivalNum_<b.Num_");
            } else
                f.byParam("b.ArrivalNum_>=b.Num_");
        }

        if (headIn.hasValue("IsPay_")) {
            f.byField("b.IsPay_", headIn.getBoolean("IsPay_"));
        }

        f.add("select h.TBNo_,h.TBDate_,h.Logistics_,h.FastMail_,b.Weight_,b.Volume_,b.OriUP_,b.OriAmount_,");
        f.add("b.PostCode_,b.BoxNumber_,b.It_,b.Desc_,b.Spec_,b.PartCode_,b.ManageNo_,b.Unit_,b.TarCWCode_,");
        f.add("b.ArrivalCWCode_,b.BoxGauge_,b.IsPay_,if(b.ArrivalNum_>=b.Num_,1,0) as ArrivalStatus,b.Remark_,b.Num_");
        f.add("from %s h", "TranB3H");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB3B");
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Marks lines as paid. Each line must exist, must have fully arrived (ArrivalNum_ at least
     * Num_), and must not already be marked paid.
     */
    public boolean payAH() throws DataValidateException, TBNoNotFindException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空，无法执行！", dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");

            ds.clear();
            ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and It_='%s'",
                    "TranB3B", this.getCorpNo(), tbNo, it);
            ds.open();

            if (ds.eof())
                throw new TBNoNotFindException(tbNo);
            if (ds.getDouble("ArrivalNum_") < ds.getDouble("Num_"))
                throw new DataValidateException(String.format("单据 %s-%s 还不是签收状态，不允许标识付款！", tbNo, it));
            if (ds.getBoolean("IsPay_"))
                throw new DataValidateException(String.format("单据 %s-%s 已付款，不允许重复操作！", tbNo, it));

            ds.edit();
            ds.setValue("IsPay_", true);
            ds.post();
        }
        return true;
    }


    /**
     * Lists distinct customer, courier and destination groups of posted in-transit documents that
     * have a courier but no tracking number yet. Both date bounds are used as given.
     */
    public boolean searchTrackNo() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("WayStatus_", 1);
        f.byParam("FastMail_ is not null and FastMail_<>'' and Status_=1");
        f.byParam("TrackNo_ is null or TrackNo_=''");
        f.add("select distinct CusCode_,FastMail_,TrackNo_,DestinationCWCode_");
        f.add("from %s", "TranB3H");
        f.setOrderText("order by CusCode_,DestinationCWCode_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());

        // 设置客户名称
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
        }
        return true;
    }

    /**
     * Gives every header of the corp with the given FastMail_ value the same tracking number.
     * Later input rows with the same FastMail_ overwrite earlier ones.
     */
    public boolean saveTrackNo() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空，无法执行！", dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String fastMail = dataIn.getString("FastMail_");
            String trackNo = dataIn.getString("TrackNo_");
            ds.clear();
            ds.add("select * from %s where CorpNo_='%s' and FastMail_='%s'", "TranB3H", this.getCorpNo(), fastMail);
            ds.open();
            while (ds.fetch()) {
                ds.edit();
                ds.setValue("TrackNo_", trackNo);
                ds.post();
            }
        }
        return true;
    }

    /**
     * 导入调拨单的预计到货日期
     *
     * @return
     */
    public boolean saveArrivalDate() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空，无法执行！", dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String[] tbNo = dataIn.getString("TBNo_").split("-");
            FastDate arrivalDate = dataIn.getFastDate("ArrivalDate");
            FastDate tbDate = dataIn.getFastDate("TBDate_");
            int wayDays = arrivalDate.subtract(DateType.Day, tbDate);
            ds.clear();
            ds.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and It_='%s'",
                    "TranB3B", this.getCorpNo(), tbNo[0], tbNo[1]);
            ds.open();
            ds.edit();
            ds.setValue("WayDays_", wayDays);
            ds.setValue("Remark_", dataIn.getString("Remark_"));
            ds.post();
        }
        return true;
    }


    /**
     * Copies one line and inserts the copy right after it, in one transaction. The copy gets It_ +
     * 1 and an empty management number.
     */
    public boolean copyItem() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("调拨单号不允许为空", !headIn.hasValue("TBNo_"));
        DataValidateException.stopRun("单序不允许为空", !headIn.hasValue("It_"));

        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");

        try (Transaction tx = new Transaction(this)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s ", "TranB3B");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            ds.add("and It_='%s'", it);
            ds.open();
            DataValidateException.stopRun("记录不存在，无法复制", ds.eof());

            MysqlQuery items = new MysqlQuery(this);
            items.add("select * from %s ", "TranB3B");
            items.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            items.add("and It_>'%s'", it);
            items.add("order by It_ desc");
            items.open();

            while (items.fetch()) {
                items.edit();
                items.setValue("It_", (items.getInt("It_") + 1));
                items.post();
            }

            // The original row is captured before append moves the cursor, then copied into the
            // new row.
            DataRow originItem = ds.current();
            ds.append();
            ds.copyRecord(originItem);
            ds.setValue("It_", it + 1);
            ds.setValue("ManageNo_", "");
            ds.post();
            tx.commit();
        }
        return true;
    }

    /**
     * 导入亚马逊移出库存表
     *
     * @param handle
     * @param dataIn
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    @Description("华远客制化，导入亚马逊移出库存表")
    public DataSet importOutStock(IHandle handle, DataSet dataIn) throws ServiceException, DataException {
        // Imports outgoing-stock rows from the given data set, not from dataIn, in one
        // transaction. Each SKU maps to a part, and the order ID decides whether a transfer or a
        // loss document is created and posted.
        try (Transaction tx = new Transaction(this)) {
            String fileName = dataIn.head().getString("FileName_");
            DataValidateException.stopRun(String.format("导入文件 %s 传入数据为空！", fileName), dataIn.eof());

            DataSet dataOut = new DataSet();
            StringBuilder str = new StringBuilder();
            dataIn.first();
            while (dataIn.fetch()) {
                String sku = dataIn.getString("Sku");

                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select PartCode_ from %s", "t_part_way_sku");
                ds.add("where CorpNo_='%s' and Sku_='%s'", this.getCorpNo(), sku);
                ds.openReadonly();
                // A SKU with no part mapping aborts the whole import.
                if (ds.eof()) {
                    throw new DataValidateException(String.format("sku %s 还未对照商品编号，导入失败！", sku));
                } else {
                    String partCode = ds.getString("PartCode_");
                    PartinfoEntity entity = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                            .orElseThrow(() -> new PartNotFindException(partCode));
                    DataRow record = new DataRow().loadFromEntity(entity);

                    String orderId = dataIn.getString("OrderId");
                    double num = dataIn.getDouble("Num");
                    // The order ID needs at least four characters. Characters 2-3 give the
                    // warehouse code and character 4 the kind, so "RUKS…" gives prefix R, code UK
                    // and kind S.
                    String cwCode = orderId.substring(1, 3).toUpperCase();
                    String lastCh = orderId.substring(3, 4).toUpperCase();

                    String tbNo;
                    // 按订单号首字母与第4位字符，生成调拨单或报损单
                    if ("R".equals(orderId.substring(0, 1))) {
                        if ("S".equals(lastCh)) {
                            if ("UK".equals(cwCode)) {
                                tbNo = this.appendAH(record, num, "GB", "英国海外仓");
                            } else if ("EU".equals(cwCode)) {
                                tbNo = this.appendAH(record, num, cwCode, "欧洲海外仓");
                            } else {
                                tbNo = this.appendAH(record, num, cwCode, "美国海外仓");
                            }
                        }
                        else {
                            if ("U".equals(lastCh)) {
                                if ("EU".equals(cwCode)) {
                                    tbNo = this.appendAH(record, num, cwCode, "小燕仓");
                                } else {
                                    if ("UK".equals(cwCode)) {
                                        cwCode = "GB";
                                    }
                                    tbNo = this.appendAH(record, num, cwCode, "弃置可售仓");
                                }
                            } else {
                                if ("UK".equals(cwCode)) {
                                    cwCode = "GB";
                                }
                                tbNo = this.appendAH(record, num, cwCode, "弃置可售仓");
                            }
                        }
                    } else {
                        // Prefix Q with kind S transfers to 弃置可售仓. Any other Q order becomes a
                        // loss document in the code's warehouse, and any other prefix a loss
                        // document in US.
                        if ("Q".equals(orderId.substring(0, 1))) {
                            if ("S".equals(lastCh)) {
                                if ("UK".equals(cwCode)) {
                                    cwCode = "GB";
                                }
                                tbNo = this.appendAH(record, num, cwCode, "弃置可售仓");
                            } else {
                                if ("UK".equals(cwCode)) {
                                    cwCode = "GB";
                                }
                                tbNo = this.appendBR(record, num, cwCode);
                            }
                        }
                        else {
                            tbNo = this.appendBR(record, num, "US");
                        }
                    }
                    str.append(tbNo).append(",");
                }
            }
            // dataIn was checked non-empty, so at least one number was appended and removing the
            // trailing comma is safe.
            dataOut.head().setValue("TBNos", str.toString().substring(0, str.toString().length() - 1));

            // 记录导入日志
            HistoryLevel.Month3.append(this, String.format("%s 导入了亚马逊移出库存-%s，文件笔数：%s",
                    getSession().getUserName(),
                    fileName,
                    dataIn.size()));

            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Creates a one-line loss document in the given warehouse and posts it through the loss
     * service. It needs the BR default department, and the currency is fixed to CNY at rate 1.
     */
    private String appendBR(DataRow ds, double num, String cwCode) throws DataValidateException, ServiceExecuteException {
        String deptCode = this.getTBDeptCode(TBType.BR.name());
        if ("".equals(deptCode)) {
            throw new DataValidateException("报损单默认部门为空，请先维护！");
        }
        String brNo = BuildTBNo.CreateOfTB(this, TBType.BR);
        MysqlQuery dsBRH = new MysqlQuery(this);
        dsBRH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2H", this.getCorpNo(), brNo);
        dsBRH.open();
        dsBRH.append();
        dsBRH.setValue("CorpNo_", this.getCorpNo()).setValue("TBNo_", brNo).setValue("TB_", TBType.BR.name());
        dsBRH.setValue("TBDate_", new FastDate()).setValue("DeptCode_", deptCode);
        dsBRH.setValue("WHCode_", cwCode);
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

        // The current stock is stored into the passed part row as Stock_ so it can be copied to
        // CurStock_ below. This changes the caller's record.
        ds.setValue("Stock_", GetStockDetail.getStockNum(this, ds.getString("Code_"), cwCode));
        MysqlQuery dsBRB = new MysqlQuery(this);
        dsBRB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "TranC2B", this.getCorpNo(), brNo);
        dsBRB.open();
        dsBRB.append();
        dsBRB.setValue("CorpNo_", this.getCorpNo()).setValue("TBNo_", brNo).setValue("It_", 1);
        dsBRB.setValue("PartCode_", ds.getString("Code_")).setValue("Num_", num);
        dsBRB.copyRecord(ds, new String[]{"Desc_", "Spec_", "Unit_"});
        dsBRB.setValue("Final_", false).setValue("OriUP_", ds.getDouble("ListUP_"));
        // The amount is quantity times the part's list price, so 4 at 2.5 gives 10.
        dsBRB.setValue("OriAmount_", dsBRB.getDouble("Num_") * dsBRB.getDouble("OriUP_"));
        dsBRB.setValue("CWCode_", cwCode).setValue("CurStock_", ds.getDouble("Stock_"));
        dsBRB.setValue("SpareNum_", 0).setValue("CostUP_", 0);
        dsBRB.setValue("UpdateKey_", Utils.newGuid());
        dsBRB.post();

        // 确认生效单据
        StockServices.TAppTranBR.update_status.callLocal(this, DataRow.of(
                        "TBNo_", brNo,
                        "Status_", 1))
                .isOkElseThrow();
        return brNo;
    }

    /**
     * Creates a one-line transfer between the given warehouses for an imported part, then posts it
     * through UpdateStatus1 in the caller's transaction. The header remark marks where it came
     * from.
     */
    private String appendAH(DataRow ds, double num, String srcCwCode, String tarCwCode) throws ServiceException, DataException {
        // 生成新单号
        String corpCode = ObvoroCommon.getBelongCorpCode(this);
        String newTBNo = "";
        if ("".equals(corpCode))
            newTBNo = BuildTBNo.CreateOfTB(this, TBType.AH);
        else
            newTBNo = BuildTBNo.CreateOfTB(this, TBType.AH, corpCode);
        MysqlQuery dsNewH = new MysqlQuery(this);
        dsNewH.add("select * from %s", "TranB3H");
        dsNewH.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
        dsNewH.open();
        if (!dsNewH.eof()) {
            throw new DataQueryException(String.format("此单号%s 已存在，请重新尝试！", newTBNo));
        }
        dsNewH.append();
        dsNewH.setValue("ID_", Utils.newGuid());
        dsNewH.setValue("CorpNo_", this.getCorpNo());
        dsNewH.setValue("TB_", TBType.AH.name());
        dsNewH.setValue("TBNo_", newTBNo);
        dsNewH.setValue("TBDate_", new FastDate());
        dsNewH.setValue("Status_", 0);
        dsNewH.setValue("Final_", false);
        dsNewH.setValue("Remark_", "由导入移出库存数据生成");
        dsNewH.setValue("UpdateUser_", this.getUserCode());
        dsNewH.setValue("UpdateDate_", new Datetime());
        dsNewH.setValue("AppUser_", this.getUserCode());
        dsNewH.setValue("AppDate_", new Datetime());
        dsNewH.setValue("UpdateKey_", Utils.newGuid());
        dsNewH.setValue("CostCorpNo_", corpCode);
        dsNewH.setValue("SrcWHCode_", srcCwCode);
        dsNewH.setValue("TarWHCode_", tarCwCode);
        dsNewH.post();
        MysqlQuery dsNewB = new MysqlQuery(this);
        dsNewB.setMaximum(0);
        dsNewB.add("select * from %s", "TranB3B");
        dsNewB.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), newTBNo);
        dsNewB.open();

        // Current stock in the source warehouse is stored into the passed part row first, then
        // copied to the line's Stock_.
        ds.setValue("Stock_", GetStockDetail.getStockNum(this, ds.getString("Code_"), srcCwCode));
        dsNewB.append();
        dsNewB.setValue("CorpNo_", this.getCorpNo());
        dsNewB.setValue("TBNo_", newTBNo);
        dsNewB.setValue("It_", dsNewB.recNo());
        dsNewB.setValue("PartCode_", ds.getString("Code_"));
        dsNewB.setValue("Desc_", ds.getString("Desc_"));
        dsNewB.setValue("Spec_", ds.getString("Spec_"));
        dsNewB.setValue("Unit_", ds.getString("Unit_"));
        dsNewB.setValue("Num_", num);
        dsNewB.setValue("Final_", false);
        dsNewB.setValue("UpdateKey_", Utils.newGuid());
        dsNewB.setValue("Stock_", ds.getDouble("Stock_"));
        dsNewB.setValue("Unit1_", ds.getString("BoxUnit_"));
        dsNewB.setValue("Rate1_", ds.getDouble("BoxNum_"));
        // Num1_ is the quantity in boxes and is set only when the part's box size is non-zero. 24
        // with a box size of 12 gives 2.
        if (dsNewB.getDouble("Rate1_") != 0)
            dsNewB.setValue("Num1_", dsNewB.getDouble("Num_") / dsNewB.getDouble("Rate1_"));
        dsNewB.setValue("SrcCWCode_", srcCwCode);
        dsNewB.setValue("TarCWCode_", tarCwCode);
        dsNewB.post();
        MysqlQuery dsH = new MysqlQuery(this);
        MysqlQuery dsB = new MysqlQuery(this);
        // 确认生效导入调拨单
        this.UpdateStatus1(dsH, dsB, newTBNo);
        return newTBNo;
    }


    /**
     * Plugin hook run at the end of UpdateStatus1, after stock and header updates. It receives the
     * posted header row and the line set.
     */
    public interface TAppTranAH_updateStatus1Impl extends PluginsImpl {
        void createAO(IHandle handle, DataRow cdsTranH, DataSet cdsTranB) throws DataException;
    }

    /**
     * Plugin hook run at the end of UpdateStatus0, after the undo. It receives only the document
     * number.
     */
    public interface TAppTranAH_updateStatus0Impl extends PluginsImpl {
        void cancelAO(IHandle handle, String tbNo) throws DataException;
    }
}
