/*
 * Serves packing-list work: a packing list is a ScanBCT header, delivery documents (TranB1H heads,
 * TranB1B lines) are tied to it through their SBNo_ column, and ScanBCH/ScanBCB rows hold its
 * boxes and scanned items. Every public method reads its arguments from the head or rows of
 * dataIn(), restricts each query to getCorpNo(), and returns rows through dataOut(). The search
 * methods only read. The writing methods run inside a Transaction and reach commit only when every
 * step succeeds. ModifyByBC_Save changes one delivery line and passes the quantity difference to
 * the header totals, to stock books through an UpdateManager, and to order quantities through
 * UpdateOrdB_OutNum1 or UpdateOrdFinishNum. The last of these keeps the last order it opened in
 * buff_cdsOrd and buff_OrdNo between calls on the same instance.
 */
package site.obvoro.stock.scan;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.EnableNotODToBC;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.core.other.UpdateManager;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.MrpNumStockData;
import site.obvoro.common.stock.bo.StockData;
import site.obvoro.common.stock.bo.StockDetailBook;
import site.obvoro.common.stock.bo.StockNumLogAppend;
import site.obvoro.common.stock.bo.StockTotalBook;
import site.obvoro.common.stock.entity.ScanbctEntity;

/**
 * Prototype scope gives each lookup its own instance, so the order cache in the two buff_ fields
 * belongs to one service object and is not shared with other requests.
 */
@Component
@Scope("prototype")
public class TAppTranSN extends CustomService {
    /**
     * Holds the final OrdB lines of the order named in buff_OrdNo. It is created on the first call
     * to UpdateOrdFinishNum, and edits posted through it change those order lines.
     */
    private MysqlQuery buff_cdsOrd;
    /**
     * Order number whose lines are loaded in buff_cdsOrd. It is set to "" when the query is
     * created, and UpdateOrdFinishNum rejects an empty order number before comparing, so the first
     * real number always triggers a load.
     */
    private String buff_OrdNo;
    
    /**
     * Lists packing-list headers with their customer. For each header it gathers the joined
     * document numbers and amounts, the first and last scan times, box counts grouped by the first
     * character of the box number, the total weight, box remarks and the listed boxes.
     */
    public boolean SchTranSN_search() {    
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("CusCode_"))
            f.byField("b.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("ScanStatus_"))
            f.byField("b.ScanStatus_", headIn.getInt("ScanStatus_"));
        // The upper bound is TBDate_To moved forward one day, so rows dated on the final day are
        // still inside the range when TBDate_ carries a time.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("b.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        // This filter and the next two match a header only when at least one final TranB1H
        // document attached to it (SBNo_ equal to the header's TBNo_) has the given warehouse,
        // document number or sales number.
        if (headIn.hasValue("WHCode_"))
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and SBNo_=b.TBNo_ and Final_=1 and WHCode_='%s')", "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("WHCode_"))) );
        if(headIn.hasValue("BCNo_"))
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and SBNo_=b.TBNo_ and Final_=1 and TBNo_='%s')", "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("BCNo_"))) );
        if(headIn.hasValue("ManageNo_"))
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and SBNo_=b.TBNo_ and Final_=1 and ManageNo_='%s')", "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("ManageNo_"))) );
        Variant day = new Variant();
        // When history hiding is on, the call fills day with a number of days. Only headers dated
        // on or after today minus that count remain; with 30, that is today minus 30 days.
        if(HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("(b.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()) );
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select b.TBDate_,b.TBNo_,b.CusCode_,b.ScanStatus_,b.Logistics_,b.FastMail_,c.ShortName_ as CusName,b.TNum_");
        f.add("from %s b", "ScanBCT");
        // The inner join drops any header whose customer code has no cusinfo row in the same corp.
        f.add("inner join %s c on b.CorpNo_=c.CorpNo_ and b.CusCode_=c.Code_", "cusinfo");
        f.setOrderText("order by b.TBDate_,b.CusCode_,b.TBNo_");
        MysqlQuery cdsTmp = f.open();
        
        // The contact values carry over from row to row and are reloaded only when the customer
        // code differs from the previous row's. Rows are sorted by date first, so the same
        // customer on a later date is read again.
        String sCusCode = ""; String sendUser = "", sendAddress = "", sendMobile = "";
        while (cdsTmp.fetch()) {
            if (!sCusCode.equals(cdsTmp.getString("CusCode_"))) 
            {
                MysqlQuery cdsCusInfo = new MysqlQuery(this);//客户表
                cdsCusInfo.add("select ShortName_,Contact_,Mobile_,Address_,Name_");
                cdsCusInfo.add("from %s", "cusinfo");
                cdsCusInfo.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), cdsTmp.getString("CusCode_"));
                cdsCusInfo.open();
                if (!cdsCusInfo.eof()) 
                {
                    // The sender line is the customer's full name and contact joined by a
                    // full-width comma.
                    sendUser = cdsCusInfo.getString("Name_") + "， " + cdsCusInfo.getString("Contact_");
                    sendAddress = cdsCusInfo.getString("Address_");
                    sendMobile = cdsCusInfo.getString("Mobile_");
                }
            }
            // -----------------------------单号----------------------------------
            String tbNo = "";
            String manageNo = "";
            double tAmount = 0;
            // One row per final document on this list. Their numbers and sales numbers are joined
            // with "/" and their TOriAmount_ sums are added up: documents A (100) and B (50) give
            // "A/B" and 150.
            MysqlQuery cdsTranB1H = new MysqlQuery(this);//单据表头
            cdsTranB1H.add("select TBNo_,ManageNo_,sum(TOriAmount_) as TOriAmount_");
            cdsTranB1H.add("from %s", "TranB1H");
            cdsTranB1H.add("where CorpNo_='%s' and SBNo_='%s' and Final_=1", this.getCorpNo(), cdsTmp.getString("TBNo_"));
            cdsTranB1H.add("group by TBNo_,ManageNo_");
            cdsTranB1H.open();
            if (!cdsTranB1H.eof()) 
            {
                while (!cdsTranB1H.eof()) 
                {
                    tAmount += cdsTranB1H.getDouble("TOriAmount_");
                    if ("".equals(tbNo)) 
                        tbNo = cdsTranB1H.getString("TBNo_");
                    else 
                        tbNo = tbNo + "/" + cdsTranB1H.getString("TBNo_");
                    
                    if ("".equals(manageNo)) 
                        manageNo = cdsTranB1H.getString("ManageNo_");
                    else 
                        manageNo = manageNo + "/" + cdsTranB1H.getString("ManageNo_");
                    
                    cdsTranB1H.next();
                }
            }
            //----------------------------时间-----------------------------------
            String scanBeginDate = ""; //时间：扫描开始时间、结束时间
            String scanEndDate = "";
            // Reads the earliest and latest ScanDate_ over the list's boxes. Where the result is
            // empty text the times stay "", otherwise they are formatted as date-times.
            MysqlQuery cdsScanBCH1 = new MysqlQuery(this);//扫描装箱表主表
            cdsScanBCH1.add("select min(ScanDate_) as BeginDate_,max(ScanDate_) as EndDate_");
            cdsScanBCH1.add("from %s", "ScanBCH");
            cdsScanBCH1.add("where CorpNo_='%s' and SBNo_='%s'", this.getCorpNo(), cdsTmp.getString("TBNo_"));
            cdsScanBCH1.open();
            if (!cdsScanBCH1.eof()) 
            {
                if (!"".equals(cdsScanBCH1.getString("BeginDate_"))) 
                    scanBeginDate = cdsScanBCH1.getDatetime("BeginDate_").toString();
                if (!"".equals(cdsScanBCH1.getString("EndDate_"))) 
                    scanEndDate = cdsScanBCH1.getDatetime("EndDate_").toString();
            }
            //---------------------------件数（个数）-------------------------------
            String sendCWCode = ""; //------------------箱号：数量---------------
            double tNum = 0, tWight = 0; //-----------总数量、总重量--------
            MysqlQuery cdsScanBCH2 = new MysqlQuery(this);//扫描装箱表主表
            // Only boxes with a positive Wight_ are counted. Boxes are grouped by the first
            // character of BoxNo_, and Num_ and TNum_ both count the rows in a group. Groups A
            // with 3 boxes and B with 2 give "A:3;B:2", tNum 5 and the summed weight.
            cdsScanBCH2.add("select SubString(BoxNo_,1,1) as BoxNo_,count(BoxNo_) as Num_,count(SBNo_) as TNum_,");
            cdsScanBCH2.add("sum(Wight_) as TWight_ from %s", "ScanBCH");
            cdsScanBCH2.add("where CorpNo_='%s' and SBNo_='%s' and Wight_>0", this.getCorpNo(), cdsTmp.getString("TBNo_"));
            cdsScanBCH2.add("group by SubString(BoxNo_,1,1)");
            cdsScanBCH2.open();
            if (!cdsScanBCH2.eof()) 
            {
                while (!cdsScanBCH2.eof()) 
                {
                    if ("".equals(sendCWCode))
                        sendCWCode = cdsScanBCH2.getString("BoxNo_") + ":" + cdsScanBCH2.getString("Num_");
                    else 
                        sendCWCode = sendCWCode + ";" + cdsScanBCH2.getString("BoxNo_") + ":" + cdsScanBCH2.getString("Num_");
                    
                    //总数量、总重量
                    tNum += cdsScanBCH2.getDouble("TNum_");
                    tWight += cdsScanBCH2.getDouble("TWight_");
                    cdsScanBCH2.next();
                }
            }
            //------------------------------------------------------------------------------
            DataRow record = this.dataOut().append().current();
            record.setValue("BCNo_", tbNo);//单号
            record.setValue("ManageNo_", manageNo);//销售单号
            record.setValue("SendUser_", sendUser);
            record.setValue("SendAddress_", sendAddress);
            record.setValue("SendMobile_", sendMobile);
            record.setValue("ScanBeginDate_", scanBeginDate);//---扫描开始时间 
            record.setValue("ScanEndDate_", scanEndDate);//------扫描结束时间 
            record.setValue("SendCWCode_", sendCWCode);
            //---件数（个数） 
            if (tNum != 0) 
                record.setValue("TNum_", tNum);
            else 
                record.setValue("TNum_", cdsTmp.getInt("TNum_") * 1.0);
            //---备注 
            record.setValue("Remark_", this.GetRemark(cdsTmp.getString("TBNo_")));
            record.setValue("TAmount_", tAmount);
            record.setValue("TWight_", tWight);//---合计重量
            record.setValue("IsListRmark_", this.GetIsListRmark(cdsTmp.getString("TBNo_")));
            // Copies the header columns selected above (date, number, customer, statuses,
            // logistics, CusName, TNum_) into the output row.
            record.copyValues(cdsTmp.current());
            // Remembers this customer so the next row can skip reloading the contact details if it
            // matches.
            sCusCode = cdsTmp.getString("CusCode_");
        }
        return true;
    }

    /**
     * Returns every column of the final TranB1B lines of the one document named by TBNo_ in the
     * head.
     */
    public boolean SearchTranB1B() {
        String ATBNo = this.dataIn().head().getString("TBNo_");
        MysqlQuery cdsBCB = new MysqlQuery(this);
        cdsBCB.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "TranB1B", this.getCorpNo(), Utils.safeString(ATBNo));
        cdsBCB.open();
        this.dataOut().appendDataSet(cdsBCB);
        return true;
    }
    
    /**
     * 主档数据：物流发货
     * 
     * @return true(成功)
     */
    public boolean Search_TranSN1() {

        // Lists final TranB1H documents matching the head filters, ordered by document number.
        // Each row is extended with the sales person's name and the short names of customer and
        // receiver.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        // Status_ 0 keeps documents not yet on a packing list (SBNo_ null or empty), 1 keeps those
        // already on one. Any other value adds no filter.
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") == 0)
                f.byParam("(ifnull(h.SBNo_,'') = '')");
            else if (headIn.getInt("Status_") == 1)
                f.byParam("h.SBNo_ != ''");
        }
        if (headIn.hasValue("RecCode_"))
            f.byField("h.RecCode_", headIn.getString("RecCode_"));
        if (headIn.hasValue("WHCode_"))
            f.byField("h.WHCode_", headIn.getString("WHCode_"));
        // Without the show-all-customers option the user sees only documents whose AppUser_ is
        // their own user code.
        if (!ShowAllCus.isOn(this))
            f.byField("h.AppUser_", this.getUserCode());
        Variant ADay = new Variant();
        if(HideHistory.isHideHistoryData(this, ADay)) {
            f.byParam(String.format("(h.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()) );
        }
        f.byField("h.Final_", 1);
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select h.* from %s h", "TranB1H");
        f.setOrderText("order by h.TBNo_");
        MysqlQuery cdsTmp = f.open();
        String sRecCode;
        DataSet dataOut = this.dataOut();
        // One batch cache serves the lookups of both customer and receiver codes, since both are
        // resolved against CusInfoEntity.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            String salesCode = cdsTmp.getString("SalesCode_");
            dataOut.setValue("SalesName", UserList.getName(salesCode));
            dataOut.setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
            sRecCode = cdsTmp.getString("RecCode_");
            dataOut.setValue("RecName_", cl.getOrDefault(CusInfoEntity::getShortName_, sRecCode));
            // For corp 131001 only, the output Logistics_ is replaced by the document's
            // FreightWay_ column.
            if ("131001".equals(this.getCorpNo())) {
                dataOut.setValue("Logistics_", cdsTmp.getString("FreightWay_"));
            }
        }
        return true;
    }

    /**
     * 主档数据 物流发货
     * 
     * @return true(成功)
     * @throws TBNoNotFindException 抛出单据号不存在异常
     * @throws DataValidateException 抛出数据校验异常
     */
    public boolean Search_TranSN2() throws TBNoNotFindException, DataValidateException {

        // Loads one packing list named by SBNo_. The head gets document and list header fields,
        // and the body gets the lines of every final document attached to it. An empty SBNo_ is
        // rejected at once.
        String sbNo = this.dataIn().head().getString("SBNo_");
        if ("".equals(sbNo))
            throw new TBNoNotFindException(sbNo);
        MysqlQuery cds_tran_h = new MysqlQuery(this);
        // Each final document on the list is joined to the ScanBCT header. The header's logistics
        // and mail columns get separate aliases, so the document's own columns with the same names
        // are not lost in the select.
        cds_tran_h.add("select h.*,t.FastMail_ as FastMail,t.Logistics_ as Logistics,t.Amount_ as FastMailAmount,t.TNum_,t.ScanStatus_,t.ManageNo_ as TManageNo,t.Remark_ as TRemark");
        cds_tran_h.add("from %s h", "TranB1H");
        cds_tran_h.add("inner join %s t on h.CorpNo_=t.CorpNo_ and h.SBNo_=t.TBNo_ ", "ScanBCT");
        cds_tran_h.add("where h.CorpNo_='%s' and h.SBNo_='%s' and h.Final_=1 ", this.getCorpNo(), Utils.safeString(sbNo));
        cds_tran_h.open();

        // Lines of all final documents on the list, leaving out lines whose UPControl_ is -1 or
        // lower.
        MysqlQuery cds_tran_b = new MysqlQuery(this);
        cds_tran_b.add("select b.*,h.ManageNo_ ");
        cds_tran_b.add("from %s b", "TranB1B");
        cds_tran_b.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1H");
        cds_tran_b.add("where h.CorpNo_='%s' and h.SBNo_='%s'", this.getCorpNo(), Utils.safeString(sbNo));
        cds_tran_b.add("and h.Final_=1 and b.UPControl_>-1");
        cds_tran_b.open();
        DataRow record = this.dataOut().head();
        // 装箱明细
        if (!cds_tran_h.eof()) {
            // Only the first document row is copied. With several documents on the list, the head
            // shows that one, overlaid with the list header's logistics and mail values.
            record.copyValues(cds_tran_h.current());
            record.setValue("Logistics_", cds_tran_h.getString("Logistics"));
            record.setValue("FastMail_", cds_tran_h.getString("FastMail"));
        } else {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select TBNo_ as SBNo_,TBDate_,CusCode_,CusCode_ as RecCode_,Logistics_,FastMail_,");
            cdsTmp.add("ManageNo_,Amount_ as FastMailAmount,TNum_,Remark_ from %s ", "ScanBCT");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s' ", this.getCorpNo(), Utils.safeString(sbNo));
            cdsTmp.open();
            if (cdsTmp.eof())
                throw new DataValidateException("装箱单号没找到！");
            else
                record.copyValues(cdsTmp.current());
        }
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // Names are resolved after either branch, since both fill CusCode_ and RecCode_ in the
        // head.
        record.setValue("CusName_",
                cusList.getOrDefault(CusInfoEntity::getShortName_, record.getString("CusCode_")));
        record.setValue("RecName_",
                cusList.getOrDefault(CusInfoEntity::getShortName_, record.getString("RecCode_")));

        this.dataOut().appendDataSet(cds_tran_b);
        return true;
    }
    
    /**
     * 物流发货查询
     * 
     * @return true(成功)
     */
    public boolean FrmTranSN_search() {

        // Searches packing-list headers by many optional head filters and adds customer, creator
        // and updater names. When ExportExcel_ is true, it also adds the computed columns from
        // buildField to each row.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("s.CorpNo_", this.getCorpNo());
        // With show-all on, AppUser_ is an optional filter. With it off, the user's own code is
        // forced and any AppUser_ in the head is ignored.
        if (ShowAllCus.isOn(this)) {   
            if (headIn.hasValue("AppUser_"))
                f.byField("s.AppUser_", headIn.getString("AppUser_"));
        } else {//不可查看所有客户时，只查当前登录人的单据
            f.byField("s.AppUser_", this.getUserCode());
        }   
        if (headIn.hasValue("TBNo_"))
            f.byField("s.TBNo_", headIn.getString("TBNo_"));
        //----------客户------
        if (headIn.hasValue("CusCode_"))
            f.byField("s.CusCode_", headIn.getString("CusCode_"));
        //---装箱状态------
        if (headIn.hasValue("ScanStatus_") && (headIn.getInt("ScanStatus_") > -2))
            f.byField("s.ScanStatus_", headIn.getInt("ScanStatus_"));
        //--------------单据日期----------
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("s.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To").inc(Datetime.DateType.Day, 1));
        // ---------------仓库------------------
        if (headIn.hasValue("WHCode_"))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and SBNo_=s.TBNo_ and Final_=1 and WHCode_='%s')", "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("WHCode_"))));
        //-----扫描日期------
        if (headIn.hasValue("TScanDate_From"))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and SBNo_=s.TBNo_ and ScanDate_ between N'%s' and '%s')", "ScanBCH", this.getCorpNo(), 
                headIn.getDatetime("TScanDate_From").getDate(), headIn.getDatetime("TScanDate_To").inc(Datetime.DateType.Day, 1).getDate()));
        //------备注-------
        if (headIn.hasValue("Remark_"))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and SBNo_=s.TBNo_ and Remark_ like '%%%s%%')", "ScanBCH", this.getCorpNo(), Utils.safeString(headIn.getString("Remark_"))));
        //-----单号-------
        if(headIn.hasValue("BCNo_"))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and SBNo_=s.TBNo_ and TBNo_=N'%s' and Final_=1)", "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("BCNo_"))));
        //------销售单-----
        if(headIn.hasValue("ManageNo_"))
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and SBNo_=s.TBNo_ and ManageNo_=N'%s' and Final_=1)", "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("ManageNo_"))));
        // -- 货号
        if (headIn.hasValue("PartCode_"))
            f.byParam(String.format("exists(select b.PartCode_ from %s b " +
                "inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ " +
                "where h.CorpNo_=N'%s' and h.SBNo_=s.TBNo_ and b.PartCode_=N'%s' and b.Final_=1)", 
                "TranB1B", "TranB1H", this.getCorpNo(), Utils.safeString(headIn.getString("PartCode_"))));
        //-------条件设置---------
        Variant day = new Variant();
        // Here old headers stay visible as long as their ScanStatus_ is below 4, so only those
        // with status 4 or higher are hidden by age.
        if(HideHistory.isHideHistoryData(this, day)) {
            f.byParam(String.format("(s.TBDate_>='%s' or s.ScanStatus_<4)", new FastDate().inc(Datetime.DateType.Day, -day.getInt()).toString()));
        }
        //---------状态（-2 表示不限状态，但排除作废）--------------
        if (headIn.hasValue("Status_")) {
            // Status_ above -2 selects that exact status. -2 or lower keeps every status above -1.
            // With no Status_ given, rows of any status, -1 included, are returned.
            if (headIn.getInt("Status_") > -2)//指定状态
                f.byField("s.Status_", headIn.getInt("Status_"));
            else//排除作废
                f.byParam("s.Status_>-1");
        }
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        //主表
        f.add("select s.* from %s s", "ScanBCT");
        f.setOrderText("order by s.TBNo_,s.TBDate_");

        MysqlQuery cdsTmp = f.open();
        // Export adds box counts and, for one corp, weight, amount and item counts. This costs one
        // to three queries per row.
        boolean exportExcel = headIn.getBoolean("ExportExcel_");
        DataSet dataOut = this.dataOut();
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // One query object is shared by all rows; buildField clears it before each use.
        MysqlQuery ds = new MysqlQuery(this);
        while (cdsTmp.fetch()) {
            dataOut.append();
            dataOut.copyRecord(cdsTmp.current());
            String cusCode = dataOut.getString("CusCode_");
            dataOut.setValue("CusName_",
                    cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            String appUser = cdsTmp.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(updateUser));
            
            //---若导出则需要计算字段-----
            if (exportExcel) {
                // buildField writes into the row just appended, so it must run before the next
                // append.
                buildField(ds, dataOut);
            }
        }

        return true;
    }
    
    /**
     * Adds computed columns to the current dataOut row, keyed by that row's TBNo_. BoxNum counts
     * every ScanBCH box of the list. For corp 131001 it also sets the box weight total, the
     * TOriAmount_ sum of the attached documents (without a Final_ filter) and TotalIt.
     */
    private void buildField(MysqlQuery ds, DataSet dataOut) {
        //----箱数---
        ds.clear();
        ds.add("select count(*) as BoxNum,sum(Wight_) as TotalWeight from %s", "ScanBCH");
        ds.add("where CorpNo_='%s' and SBNo_='%s'", this.getCorpNo(), dataOut.getString("TBNo_"));
        ds.open();
        dataOut.setValue("BoxNum", ds.getInt("BoxNum"));
        if("131001".equals(this.getCorpNo())) {
            //---总重量---------
            dataOut.setValue("TotalWeight", ds.getDouble("TotalWeight"));
            //---总价----
            ds.clear();
            ds.add("select sum(TOriAmount_) as TotalAmount from %s", "TranB1H");
            ds.add("where CorpNo_='%s' and SBNo_='%s'", this.getCorpNo(), dataOut.getString("TBNo_"));
            ds.open();
            dataOut.setValue("TotalAmount", ds.getDouble("TotalAmount"));
            ds.clear();
            //-----总行数------
            ds.add("select count(*) as TotalIt from %s b", "TranB1B");
            ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1H");
            ds.add("where h.CorpNo_='%s' and h.SBNo_='%s'", this.getCorpNo(), dataOut.getString("TBNo_"));
            ds.add("and h.Final_=1 and b.UPControl_>-1 group by b.PartCode_");
            ds.open();
            dataOut.setValue("TotalIt", ds.size());
        }
    }
 
    /**
     * @param ATBNo 装箱单号(表头)
     * @return 获取 ScanBCH 表中 IsList_ 已标识的箱号，以分号分隔
     */
    public String GetIsListRmark(String ATBNo) {
        // Joins the numbers of the list's boxes flagged IsList_=1 with ";", for example "A01;A03".
        // Returns "" when no box is flagged.
        String Result = "";//---返回结果---
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select BoxNo_,IsList_ from %s where CorpNo_='%s' and SBNo_='%s' and IsList_=1", "ScanBCH", this.getCorpNo(), ATBNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) 
        {
            while (!cdsTmp.eof()) 
            {
                if ("".equals(Result)) 
                    Result = cdsTmp.getString("BoxNo_");
                else 
                    Result = Result + ";" + cdsTmp.getString("BoxNo_");
                
                cdsTmp.next();
            }
        }
        return Result;
    }
    
    /**
     * @param ATBNo 装箱单号(表头)
     * @return 获取 ScanBCH 表中已标识过的 Remark_ 备注信息
     */
    public String GetRemark(String ATBNo) {
        // Only remarks longer than two characters are taken. Each becomes "box:remark" and the
        // entries are joined with "/", for example "A01:fragile/A02:top"; with none the result is
        // "".
        String Result = "";//结果
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select BoxNo_,Remark_ from %s where CorpNo_='%s' and SBNo_='%s' and Len(Remark_)>2", "ScanBCH", this.getCorpNo(), ATBNo);
        cdsTmp.open();
        if (!cdsTmp.eof()) 
        {
            while (!cdsTmp.eof())
            {
                if ("".equals(Result))
                    Result = cdsTmp.getString("BoxNo_") + ":" + cdsTmp.getString("Remark_");
                else 
                    Result = Result + "/" + cdsTmp.getString("BoxNo_") + ":" + cdsTmp.getString("Remark_");
                
                cdsTmp.next();
            }
        }
        return Result;
    }
    
    /**
     * 装箱单号作废，并还原单据的装箱单号，已有扫描记录时不允许作废
     * 
     * @return  true(成功)
     */
    public boolean change_Status()
    {
        // Cancels the packing list named by TBNo_ when none of its items has been scanned yet. The
        // check reads at most one ScanBCB row, which is enough to prove that one exists.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("SBNo_", this.dataIn().head().getString("TBNo_"));
        f.setMaximum(1);
        f.add("select * from %s", "ScanBCB");
        f.open();
        if (!f.dataSet().eof())
            return this.fail("已存在扫描纪录不允许作废!");

        try (Transaction tx = new Transaction(this)) 
        {
            BatchScript bs = new BatchScript(this);
            // First detaches the final documents from the list (SBNo_ cleared, ScanStatus_ back to
            // 1). Then it marks the ScanBCT header as cancelled (Status_ -1, ScanStatus_ 0) with
            // the current user and time.
            bs.add("update %s set SBNo_='', ScanStatus_=1 where CorpNo_=N'%s' and SBNo_=N'%s' and Final_=1", "TranB1H", this.getCorpNo(), Utils.safeString(this.dataIn().head().getString("TBNo_")));
            // The semicolon separates the two updates so one exec runs both.
            bs.addSemicolon();
            bs.add("update %s set ScanStatus_=0,Status_=-1,UpdateUser_='%s',UpdateDate_='%s' where CorpNo_=N'%s' and TBNo_=N'%s'", "ScanBCT", this.getUserCode(), new Datetime(), this.getCorpNo(), Utils.safeString(this.dataIn().head().getString("TBNo_")));
            bs.exec();
            // Commit is reached only after exec returns, so the updates are committed together or
            // not at all.
            tx.commit();
            return true;
        }
    }
    
    /**
     * 获取 PartInfo 标签数据的主子表 items --------------------打印装箱单明细----------------
     * 
     * @return true(成功)
     * @throws TBNoNotFindException 抛出单据号不存在异常
     */
    public boolean PrintSNCode() throws TBNoNotFindException 
    {
        // Returns the print rows of a packing list: lines of every document on it (no Final_
        // filter) with part data. The left join adds the ScanBCB box number, so a part scanned in
        // several boxes repeats its line once per scan row. Throws when nothing is found.
        String sbNo = this.dataIn().head().getString("SBNo_");//装箱单号
        MysqlQuery cdsTmp = new MysqlQuery(this);//缓冲数据集
        cdsTmp.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,p.IDCode_,p.BoxCode_,");
        cdsTmp.add("p.BoxNum_,p.ListUP_,sb.BoxNo_");
        cdsTmp.add("from %s h", "TranB1H");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        cdsTmp.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTmp.add("left join %s sb on sb.CorpNo_='%s' and sb.SBNo_='%s' and sb.PartCode_=b.PartCode_", "ScanBCB", this.getCorpNo(), Utils.safeString(sbNo));
        cdsTmp.add("where h.CorpNo_='%s' and h.SBNo_='%s'", this.getCorpNo(), Utils.safeString(sbNo));
        cdsTmp.add("order by b.TBNo_,b.It_");
        cdsTmp.openReadonly();
        if (cdsTmp.eof())
            throw new TBNoNotFindException(sbNo);
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }
    
    /**
     * 添加装箱单，输入客户号，输入箱码
     * 
     * @return true(成功)
     * @throws DataValidateException 抛出数据校验异常
     */
    public boolean ADDScanBCD() throws DataValidateException
    {
        try (Transaction tx = new Transaction(this)) 
        {
            // Creates a packing-list header under the TBNo_ supplied by the caller. If a header
            // with that number already exists, a validation error is thrown instead.
            DataRow headIn = this.dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            EntityOne.open(this, ScanbctEntity.class, new String[] { tbNo })
                .isPresentThrow(() -> new DataValidateException(String.format("已经存在单号%s, 请重试！", tbNo)) )
                .orElseInsert((item) ->
                {
                    String bcNo = headIn.getString("BCNo_");
                    String mgNo = headIn.getString("ManageNo_");
                    item.setCorpNo_(this.getCorpNo());//公司别
                    item.setTB_(TBType.SN.name());//单据别
                    item.setTBNo_(tbNo);//单据号码
                    item.setCusCode_(headIn.getString("CusCode_"));//客户代码
                    item.setBCNo_(bcNo);//客户单据号
                    item.setManageNo_(mgNo);//厂内编号
                    // A new list starts with amount 0, today's date, scan status 2 and status 1,
                    // which are the same starting values ADDScanBCDAndUpdateBCSBNo uses.
                    item.setAmount_(0.0);
                    item.setTBDate_(new FastDate());//单据日期
                    item.setScanStatus_(2);//扫描状态
                    item.setStatus_(1);//状态
                    item.setLogistics_(headIn.getString("Logistics_"));//物流公司
                    item.setFastMail_(headIn.getString("FastMail_"));//物流单号
                });
            tx.commit();
            return true;
        }
    }
    
    /**
     * 更新 TranB1H 表中的装箱单号 SBNo_
     * 
     * @return true(成功)
     * @throws TBNoNotFindException 抛出单据号不存在异常
     */
    public boolean UpdateBCSBNo() throws TBNoNotFindException {
        try (Transaction tx = new Transaction(this)) 
        {
            // Attaches one final document to a packing list by setting its SBNo_ and ScanStatus_
            // 2. An empty document number is rejected. The SBNo_ is written as given, even when
            // empty.
            String TBNo = this.dataIn().head().getString("TBNo_");
            if ("".equals(TBNo)) 
                throw new TBNoNotFindException(TBNo);
            
            BatchScript bs = new BatchScript(this);
            bs.add("update %s set SBNo_=N'%s',ScanStatus_=2 where CorpNo_=N'%s' and TBNo_=N'%s' and Final_=1", "TranB1H", Utils.safeString(this.dataIn().head().getString("SBNo_")), this.getCorpNo(), Utils.safeString(TBNo));
            bs.exec();
            tx.commit();
            return true;
        }
    }
    
    /**
     * 添加装箱单，并将数据集中的单据批量关联到该装箱单
     * 
     * @return true(成功)
     * @throws DataValidateException 抛出数据校验异常
     */
    public boolean ADDScanBCDAndUpdateBCSBNo() throws DataValidateException 
    {
        try (Transaction tx = new Transaction(this))
        {
            // Creates a packing list with a newly generated SN number and attaches every document
            // listed in the dataIn rows. The new number is returned in the head as SBNo_.
            DataRow headIn = this.dataIn().head();//表头信息
            //新单据号
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.SN);
            EntityOne.open(this, ScanbctEntity.class, new String[] { tbNo })
                .isPresentThrow(() -> new DataValidateException(String.format("已经存在单号%s, 请重试！", tbNo)) )
                .orElseInsert((item) ->
                {
                    String bcNo = headIn.getString("BCNo_");
                    String mgNo = headIn.getString("ManageNo_");
                    item.setCorpNo_(this.getCorpNo());//公司别
                    item.setTB_(TBType.SN.name());//单据别
                    item.setTBNo_(tbNo);//单据号码
                    item.setCusCode_(headIn.getString("CusCode_"));//客户代码
                    item.setBCNo_(bcNo);//客户单据号
                    item.setManageNo_(mgNo);//厂内编号
                    item.setAmount_(0.0);
                    item.setTBDate_(new FastDate());//单据日期
                    item.setScanStatus_(2);//扫描状态
                    item.setStatus_(1);//状态
                    // Remark_ is set only when supplied; otherwise the entity keeps its default.
                    if(headIn.hasValue("Remark_"))
                    {
                        item.setRemark_(headIn.getString("Remark_"));//备注
                    }
                    item.setLogistics_(headIn.getString("Logistics_"));//物流公司
                    item.setFastMail_(headIn.getString("FastMail_"));//物流单号
                }
            );
            
            // Moves to the first row so every input row is processed, whatever the cursor position
            // was.
            this.dataIn().first();  //批量更新数据集中带 TBNo_
            BatchScript bs = new BatchScript(this);
            while (!this.dataIn().eof()) 
            {
                // Cleared on each pass, so each exec runs exactly one update for the current row's
                // document.
                bs.clean();
                bs.add("update %s set SBNo_=N'%s',ScanStatus_=2 where CorpNo_=N'%s' and TBNo_=N'%s' and Final_=1", "TranB1H", tbNo, this.getCorpNo(), Utils.safeString(this.dataIn().getString("TBNo_")));
                bs.exec();
                this.dataIn().next();
            }
            this.dataOut().head().setValue("SBNo_", tbNo);
            tx.commit();
            return true;
        }
    }
    
    /**
     * 按传入的单据别创建单号
     * 
     * @return true(成功)
     * @throws TBNotSupportException 抛出单据别不支持异常
     */
    public boolean CreateTBNo() throws TBNotSupportException 
    {
        // An unknown document type code makes ofElseThrow raise TBNotSupportException, so no
        // number is created.
        String tb = this.dataIn().head().getString("TB_");//单据别
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.ofElseThrow(tb));
        this.dataOut().head().setValue("TBNo_", tbNo);
        return true;
    }
      
    /**
     * app客户端，电子批导，批发出货按箱扫；查询物流发货的数据
     * 
     * @return true(成功)
     */
    public boolean ModifyByBC_dg1()
    {
        //装箱单号
        String SBNo = this.dataIn().head().getString("SBNo_");
        // Returns per-part progress for a packing list: ordered quantity summed over final
        // documents, the already scanned quantity, and what remains.
        if (Utils.isEmpty(SBNo))
            return this.fail("备货单号不允许为空");
        
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());//公司
        // Uses exists rather than hasValue, so a PartCode_ field that is present but empty still
        // adds an equality filter.
        if (this.dataIn().head().exists("PartCode_"))
            f.byField("b.PartCode_", this.dataIn().head().getString("PartCode_"));//货号
        //表头
        f.byField("h.SBNo_", SBNo);//装箱单号
        f.byField("h.Final_", true);//审核标志
        
        f.add("select pi.Desc_,pi.Spec_,b.PartCode_,sum(b.Num_) as BCNum_,");//-------------品名，规格，货号，总数量-----
        f.add("pi.Brand_,pi.Unit_ ");//-品牌，单位
        f.add("from %s b ", "TranB1B");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and b.TBNo_=h.TBNo_ ", "TranB1H");
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_ ", "PartInfo");//货号表
        // The group clause is passed as the order text so it lands after the where conditions that
        // the builder produces.
        f.setOrderText("group by b.PartCode_ ");
        MysqlQuery cdsTmp = f.open();//按货号汇总的单据数量
        
        MysqlQuery cdsTmp2 = new MysqlQuery(this);//获得真正已扫数据
        cdsTmp2.add("select PartCode_,sum(Num_) as Num_ from %s ", "ScanBCB");
        cdsTmp2.add("where CorpNo_='%s' and SBNo_='%s'", this.getCorpNo(), Utils.safeString(SBNo));
        cdsTmp2.add("group by PartCode_");
        cdsTmp2.open();
        cdsTmp.first();
        while (cdsTmp.fetch()) 
        {
            // A part found among scanned rows gets NotNum_ = ordered minus scanned and SNNum_ =
            // scanned; 10 ordered and 4 scanned give 6 and 4. An unscanned part gets NotNum_ equal
            // to its ordered total and no SNNum_.
            if (cdsTmp2.locate("PartCode_", new Object[] { cdsTmp.getString("PartCode_") })) 
            {
                cdsTmp.setValue("NotNum_", cdsTmp.getDouble("BCNum_") - cdsTmp2.getDouble("Num_"));//剩余数量
                cdsTmp.setValue("SNNum_", cdsTmp2.getDouble("Num_") );//-------------------已扫数量-----------------------
            } 
            else 
                cdsTmp.setValue("NotNum_", cdsTmp.getDouble("BCNum_"));
        }
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }
    
    /**
     * app客户端，电子批导，批发出货按箱扫；找出相同货号的所有单号
     * 
     * @return true(成功)
     */
    public boolean ModifyByBC_dg2()
    {
        // Lists the lines carrying one part across all documents on a packing list, without a
        // Final_ filter, ordered by document. Each line's document number is returned as BCNo_.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        String SBNo = this.dataIn().head().getString("SBNo_");
        String PartCode = this.dataIn().head().getString("PartCode_");
        //只取送货数量
        cdsTmp.add("select b.It_,b.TBNo_ as BCNo_,b.PartCode_,b.Desc_,b.Spec_,b.Num_,b.Unit_,h.CusCode_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ where h.CorpNo_=N'%s' and h.SBNo_=N'%s' and b.PartCode_=N'%s' order by b.TBNo_", new Object[] { "TranB1B", "TranB1H", this.getCorpNo(), Utils.safeString(SBNo), Utils.safeString(PartCode) });
        cdsTmp.open();
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }
    
    /**
     * app客户端，电子批导，批发出货按箱扫；扫描信息直接调整数量
     * 
     * @return  true(成功)
     * @throws ServiceException 抛出操作失败异常
     * @throws DataException 抛出数据库操作异常
     */
    public boolean ModifyByBC_Save() throws ServiceException, DataException 
    {
        try (Transaction tx = new Transaction(this)) 
        {
            // Sets line It_ of document TBNo_ to the quantity Num_, or deletes the line when Num_
            // is 0. The difference then flows into the header totals, the stock books and the
            // order quantities, all in one transaction.
            double Num = this.dataIn().head().getDouble("Num_");
            int It = this.dataIn().head().getInt("It_");
            String TBNo = this.dataIn().head().getString("TBNo_");
            String PartCode = this.dataIn().head().getString("PartCode_");
            int ATag = 0;
            MysqlQuery cdsTranH = new MysqlQuery(this);//主档
            // The header is read without a Final_ filter. Its date gives the book month and the
            // date for stock and log entries.
            cdsTranH.add("Select * from %s where CorpNo_='%s' and TBNo_='%s' ", "TranB1H", this.getCorpNo(), Utils.safeString(TBNo));
            cdsTranH.open();
            MysqlQuery cdsTranB = new MysqlQuery(this);//明细
            cdsTranB.add("Select * from %s where CorpNo_='%s' and TBNo_='%s' order by It_", "TranB1B", this.getCorpNo(), Utils.safeString(TBNo));
            cdsTranB.open();
            if(cdsTranB.eof())
                throw new DataValidateException(String.format("单据%s不存在, 请重试！", TBNo));
          
            UpdateManager um = new UpdateManager(this);
            // Stock books are written for the month of the document date, not the current month.
            um.setBookMonth(cdsTranH.getDatetime("TBDate_").getYearMonth());//月结表记录
            um.addBook(new StockTotalBook().setUpdateLastDate(true));//总账表
            um.addBook(new StockDetailBook().setEnableCWAccessCheck(CorpConfig.enableWHAccess(this)));//货位表
            //===================================================================
            StockNumLogAppend stockLog = new StockNumLogAppend();
            // If no line has the given It_, nothing is edited, but the books and the commit still
            // run.
            if (cdsTranB.locate("It_", new Object[] { It }))
            {
                String OrdNo = cdsTranB.getString("OrdNo_");
                int OrdIt = cdsTranB.getInt("OrdIt_");
                double DiffNum;
                if (Num != 0)//本次扫描数量要输入
                {
                    // DiffNum is new minus old quantity. Going from 10 to 7 gives -3, so stock
                    // rises by 3 and the out quantity falls by 3.
                    DiffNum = Num - cdsTranB.getDouble("Num_");
                    cdsTranB.edit();
                    cdsTranB.setValue("Num_", Num);
                    // Num1_ is the quantity divided by Rate1_, rounded to four decimals (12 with
                    // rate 6 gives 2). With rate 0 it copies the quantity.
                    if (cdsTranB.getDouble("Rate1_") != 0)
                        cdsTranB.setValue("Num1_", Utils.roundTo(cdsTranB.getDouble("Num_")/cdsTranB.getDouble("Rate1_"), -4));
                    else 
                        cdsTranB.setValue("Num1_", cdsTranB.getDouble("Num_"));
                    
                    // A normal line (SpareNum_ 0) gets its amount recomputed as quantity times
                    // OriUP_ rounded to cents. A spare line instead gets its SpareNum_ set to the
                    // new quantity and keeps its amount.
                    if (cdsTranB.getDouble("SpareNum_") == 0)
                        cdsTranB.setValue("OriAmount_", Utils.roundTo(Num*cdsTranB.getDouble("OriUP_"), -2));
                    else 
                        cdsTranB.setValue("SpareNum_", Num);
                    
                    cdsTranB.post();
                    // Read after post: a spare line's SpareNum_ now equals the non-zero new
                    // quantity, so it still takes the second branch.
                    if (cdsTranB.getDouble("SpareNum_") == 0) 
                    {
                        // Diff -3, price 5, cost 3: amount -15, profit -15 - (-9) = -6. Both are
                        // added to the header.
                        double DifAmount = Utils.roundTo(DiffNum*cdsTranB.getDouble("OriUP_"), -2);
                        double DifProfit = DifAmount - Utils.roundTo(DiffNum*cdsTranB.getDouble("CostUP_"), -2);
                        this.UpdateTranH_TOriAmount(TBNo, DifAmount, DifProfit);//更新主档合计金额与毛利
                    } 
                    else 
                    {
                        // Spare lines add no amount, so only their cost changes profit: a diff of
                        // -3 at cost 3 raises profit by 9.
                        double DifProfit = -Utils.roundTo(DiffNum*cdsTranB.getDouble("CostUP_"), -2);
                        this.UpdateTranH_TOriAmount(TBNo, 0.0, DifProfit);
                    }
                    
                    // Registered with the update manager and applied only when um.execute() runs
                    // near the end.
                    StockData stockData = (StockData)um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));//单据日期
                    stockData.setPartCode(cdsTranB.getString("PartCode_"));//产品型号
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));//货位号
                    stockData.setStock(DiffNum * -1);//库存数量统计
                    stockData.setOutNum(DiffNum).setOutAmount(DiffNum*cdsTranB.getDouble("OriUP_"));
                    //-----------------------------
                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), DiffNum * -1, 1);
                } 
                else 
                {
                    // Deleting removes the whole old quantity, so the difference is its negative.
                    // ATag asks for the remaining lines to be renumbered afterwards.
                    DiffNum = -cdsTranB.getDouble("Num_");//负数
                    ATag += 1;
                    if (cdsTranB.getDouble("SpareNum_") == 0) 
                    {
                        double DifAmount = Utils.roundTo(DiffNum*cdsTranB.getDouble("OriUP_"), -2);
                        double DifProfit = DifAmount - Utils.roundTo(DiffNum*cdsTranB.getDouble("CostUP_"), -2);
                        this.UpdateTranH_TOriAmount(TBNo, DifAmount, DifProfit);
                    } 
                    else 
                    {
                        double DifProfit = -Utils.roundTo(DiffNum*cdsTranB.getDouble("CostUP_"), -2);
                        this.UpdateTranH_TOriAmount(TBNo, 0.0, DifProfit);
                    }
                    
                    StockData stockData = (StockData)um.add(new StockData());
                    stockData.setDate(cdsTranH.getFastDate("TBDate_"));
                    stockData.setPartCode(cdsTranB.getString("PartCode_"));
                    stockData.setCwCode(cdsTranB.getString("CWCode_"));
                    stockData.setStock(DiffNum * -1);
                    stockData.setOutNum(DiffNum).setOutAmount(DiffNum*cdsTranB.getDouble("OriUP_"));
                    // ---------------------------
                    stockLog.append(this, cdsTranH.getString("TBNo_"), cdsTranH.getFastDate("TBDate_"), cdsTranB.getString("PartCode_"), cdsTranB.getString("CWCode_"), DiffNum * -1, 0);
                    // The line is deleted only after its values have fed the totals, stock data
                    // and log above.
                    cdsTranB.delete();
                }
                // With the option on, the difference is spread over the customer's open sales
                // orders for the part. Otherwise it is written back to the order line named by the
                // delivery line's OrdNo_ and OrdIt_.
                boolean vEnableNotODToBC = EnableNotODToBC.isOn(this);//不允许销售单生成备货单
                if (vEnableNotODToBC) 
                    this.UpdateOrdB_OutNum1(um, this.dataIn().head().getString("CusCode_"), PartCode, DiffNum);
                else
                    this.UpdateOrdFinishNum(um, OrdNo, OrdIt, DiffNum);//回写订单已出货数量
            }
            // After a deletion, each remaining line whose It_ differs from its record position is
            // renumbered to that position. This closes the gap left by the removed line.
            if (ATag > 0) 
            {
                cdsTranB.first();
                while (!cdsTranB.eof()) 
                {
                    if (cdsTranB.getInt("It_") != cdsTranB.recNo()) 
                    {
                        cdsTranB.edit();
                        cdsTranB.setValue("It_", cdsTranB.recNo());
                        cdsTranB.post();
                    }
                    cdsTranB.next();
                }
            }
            // Book updates run before commit, so stock and the document edits are committed
            // together.
            um.execute();
            tx.commit();
            return true;
        }
    }

    /**
     * 批导快递信息
     * 
     * @return true(成功)
     * @throws DataValidateException 抛出数据校验异常
     * @throws TBNoNotFindException 抛出单据号不存在异常
     */
    public boolean batchImportFastMail() throws DataValidateException, TBNoNotFindException 
    {
        // Imports courier data row by row. Each row names one or more documents, and each document
        // gets the mail number and logistics. If a document sits on a packing list, that list
        // header also gets the amount, mail number and logistics.
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("导入数据为空，无法执行！", dataIn.eof());
        
        MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {
            // Document numbers are separated by a full-width comma, so "A，B" updates documents A
            // and B. An ASCII comma is not treated as a separator.
            String[] bcNos = dataIn.getString("BCNo_").split("，");
            double amount = dataIn.getDouble("FastMailAmount") ;
            String fastMail = dataIn.getString("FastMail_");
            String logistics = dataIn.getString("Logistics_");
            for (String bcNo : bcNos) {
                ds.clear();
                ds.add("select * from %s", "TranB1H");
                ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), Utils.safeString(bcNo));
                ds.open();
                // Any unknown document number stops the import with TBNoNotFindException.
                if (ds.eof())
                    throw new TBNoNotFindException(bcNo);
                ds.edit();
                ds.setValue("FastMail_", fastMail);
                ds.setValue("Logistics_", logistics);
                ds.post();
                // Several documents on the same list write the same values to that list header
                // again, one write per document.
                String sbNo = ds.getString("SBNo_");
                if (!Utils.isEmpty(sbNo))
                    EntityOne.open(this, ScanbctEntity.class, new String[] { sbNo })
                             .update((item) -> 
                    {
                        item.setAmount_(amount);
                        item.setFastMail_(fastMail);
                        item.setLogistics_(logistics);
                    });
            }
        }
        return true;
    }

    /**
     * app客户端，打印装箱单
     * 
     * @return  true(成功)
     * @throws DataValidateException 抛出数据校验异常
     */
    public boolean getReportData() throws DataValidateException 
    {
        // Collects print data for one box of a packing list. The head gets list, customer,
        // document and box fields, the corp name and the list's total box count. The body gets the
        // box's items with part data.
        String sbNo = this.dataIn().head().getString("SBNo_");
        if ("".equals(sbNo))
            throw new DataValidateException("备货单号为空，无法打印！");

        String boxNo = this.dataIn().head().getString("BoxNo_");
        if ("".equals(boxNo))
            throw new DataValidateException("装箱单号为空，无法打印！");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,h.CusCode_,c.ShortName_,");
        // A contact, phone or address on the document wins when non-empty; otherwise the
        // customer's value is used. Tel1_ also prefers the document's Tel_.
        ds.add("(case when ifnull(bh.Contact_,'')='' then c.Contact_ else bh.Contact_ end) as Contact_,");
        ds.add("(case when ifnull(bh.Tel_,'')='' then c.Mobile_ else bh.Tel_ end) as Mobile_,h.Remark_,c.Name_,h.Logistics_,");
        ds.add("(case when ifnull(bh.Tel_,'')='' then c.Tel1_ else bh.Tel_ end) as Tel1_,c.JYAddress_,h.ManageNo_,");
        ds.add("(case when ifnull(bh.Address_,'')='' then c.Address_ else bh.Address_ end) as Address_");
        ds.add("from %s h inner join %s c on h.CorpNo_=c.CorpNo_ and h.CusCode_=c.Code_", "ScanBCT", "cusinfo");
        ds.add("inner join %s bh on h.CorpNo_=bh.CorpNo_ and h.TBNo_=bh.SBNo_", "TranB1H");
        ds.add("where h.CorpNo_=N'%s' and h.TBNo_=N'%s'", this.getCorpNo(), Utils.safeString(sbNo));
        // With the limit of one row, the document with the lowest number supplies the
        // document-side fields.
        ds.add("order by bh.TBNo_"); //取最早的单据
        ds.setMaximum(1);
        ds.open();
        if (ds.eof())
            throw new DataValidateException("未找到相应备货信息，请确认！");
        
        this.dataOut().head().copyValues(ds.current());
        ReportOptions app = new ReportOptions(this);
        this.dataOut().head().setValue("CorpName_", app.getCorpName());

        MysqlQuery dsBoxH = new MysqlQuery(this);
        dsBoxH.add("select * from %s", "ScanBCH");
        dsBoxH.add("where CorpNo_='%s' and BoxNo_='%s' and SBNo_='%s'", this.getCorpNo(), Utils.safeString(boxNo), Utils.safeString(sbNo));
        dsBoxH.open();
        if (dsBoxH.eof())
            throw new DataValidateException("未找到相应装箱信息，请确认！");
        // A box with weight 0 cannot be printed, so the weight must be entered before printing.
        if (dsBoxH.getDouble("Wight_") == 0)
            throw new DataValidateException("重量栏位不允许为0！");

        // The box row is copied into the same head after the list data.
        this.dataOut().head().copyValues(dsBoxH.current());
        //装箱单总箱数
        MysqlQuery dsCount = new MysqlQuery(this);
        dsCount.add("select count(*) as TotalPiece from %s ", "ScanBCH");
        dsCount.add("where CorpNo_='%s' and SBNo_='%s' ", this.getCorpNo(), Utils.safeString(sbNo));
        dsCount.open();
        // Counts every box of the list, weighed or not, for the total-pieces value.
        this.dataOut().head().setValue("ToTalPiece", dsCount.getInt("TotalPiece"));

        MysqlQuery dsBoxB = new MysqlQuery(this);
        dsBoxB.add("select b.*,b.Desc_ as Name_,p.OldBarcode_,p.EnDesc_,p.EnSpec_ from %s b", "ScanBCB");
        dsBoxB.add("inner join %s p on p.CorpNo_=b.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        dsBoxB.add("where b.CorpNo_='%s' and b.SBNo_='%s' and b.BoxNo_='%s'", this.getCorpNo(), Utils.safeString(sbNo), Utils.safeString(boxNo));
        dsBoxB.add("order by b.It_");
        dsBoxB.open();
        // For corp 224005 only, each box item gets ODManageNo: the distinct sales numbers of the
        // list's document lines with the same part, joined by commas.
        if ("224005".equals(this.getCorpNo())) {
            while (dsBoxB.fetch()) {
                // 根据装箱单号 + 货号, 找到出货单, 再取对应的销售单号
                MysqlQuery query22 = new MysqlQuery(this);
                query22.add("select distinct bb.ManageNo_ from %s bh", "TranB1H");
                query22.add("inner join %s bb on bb.CorpNo_=bh.CorpNo_ and bb.TBNo_=bh.TBNo_",
                        "TranB1B");
                query22.add("where bh.CorpNo_='%s' and bh.SBNo_='%s' and bb.PartCode_='%s'",
                        this.getCorpNo(), Utils.safeString(sbNo), dsBoxB.getString("PartCode_"));
                query22.openReadonly();
                // 多个销售单号以逗号分隔
                String ODManageNo = query22.records().stream().map(item -> item.getString("ManageNo_")).collect(Collectors.joining(","));
                dsBoxB.setValue("ODManageNo", ODManageNo);
            }
        }
        this.dataOut().appendDataSet(dsBoxB);

        return true;
    }
    
    private void UpdateOrdB_OutNum1(UpdateManager um, String CusCode, String PartCode, Double Num) 
    {
        // Spreads a shipped quantity over open lines (Finish_ 0) of the customer's final sales
        // orders for the part, earliest OutDate_ first. The loop runs only while quantity remains
        // above 0, so a zero or negative difference changes no order line.
        double TNum = Num;
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byField("H.CusCode_", CusCode);
        f.byField("H.TB_", TBType.OD.name());
        f.byField("H.Final_", true);
        f.byField("B.PartCode_", PartCode);
        f.byField("B.Finish_", 0);
        f.setOrderText("order by OutDate_ Asc");
        f.add("select B.* from %s B inner join %s H ", "OrdB", "OrdH");
        f.add("on B.CorpNo_=H.CorpNo_ and B.TBNo_=H.TBNo_ ");
        MysqlQuery cdsTmp = f.open();

        while (!cdsTmp.eof() && TNum > 0.0) 
        {
            String partCode = cdsTmp.getString("PartCode_");
            String cwCode = cdsTmp.getString("CWCode_");
            MrpNumStockData data = (MrpNumStockData)um.add(new MrpNumStockData());
            data.setDate(new FastDate());
            data.setPartCode(partCode);
            data.setCwCode(cwCode);
            cdsTmp.edit();
            // A line whose remaining quantity fits is filled completely and the rest carries over.
            // Otherwise the leftover is added to it and the loop ends. With 8 to spread over
            // remainders 5 and 6, the first is filled (order need -5), the second gets 3 (need
            // -3), and the loop stops.
            if (TNum >= cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_")) 
            {
                TNum = TNum - (cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_"));
                data.setOrdNum((cdsTmp.getDouble("Num_") - cdsTmp.getDouble("OutNum_")) * -1.0);
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("Num_"));
            }
            else {
                data.setOrdNum(TNum * -1.0);
                cdsTmp.setValue("OutNum_", cdsTmp.getDouble("OutNum_") + TNum);
                TNum = 0.0;
            }
            // Finish_ is recomputed from the new out quantity, so only a line whose OutNum_
            // reaches Num_ is marked finished.
            if (cdsTmp.getDouble("OutNum_") >= cdsTmp.getDouble("Num_")) {
                cdsTmp.setValue("Finish_", 1);
            }
            else
            {
                cdsTmp.setValue("Finish_", 0);
            }
            cdsTmp.post();
            cdsTmp.next();
        }
    }
    
    /**
     * Adds a quantity difference to OutNum_ of one order line and records the matching change in
     * order demand. Lines are read from buff_cdsOrd, and the order is reloaded only when OrdNo
     * changes.
     */
    private void UpdateOrdFinishNum(UpdateManager um, String OrdNo, Integer OrdIt, Double Num) throws DataValidateException {
        if ("".equals(Utils.trim(OrdNo)))
            throw new DataValidateException("订单单号不允许为空！");
        if (this.buff_cdsOrd == null) 
        {
            this.buff_cdsOrd = new MysqlQuery(this);
            this.buff_OrdNo = "";
        }
        if (!this.buff_OrdNo.equals(OrdNo)) //与原来的订单单号不同，就重新打开一个
        {
            this.buff_cdsOrd.clear();
            this.buff_cdsOrd.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and Final_=1", "OrdB", this.getCorpNo(), OrdNo);
            this.buff_cdsOrd.open();
            this.buff_OrdNo = OrdNo;
        }
        if (this.buff_cdsOrd.locate("It_", new Object[] { OrdIt }))
        {
            double OutNum = this.buff_cdsOrd.getDouble("OutNum_");//原已出货数量
            // Rejects any change that would bring the shipped total above the ordered quantity,
            // for example 4 already shipped plus 7 against 10 ordered. A negative Num lowers the
            // shipped total instead.
            if (OutNum + Num > this.buff_cdsOrd.getDouble("Num_")) // 累计出货数量大于订单数量
                throw new DataValidateException(String.format("订单单号 %s-%d, 出货数量不允许大于订单数量！", new Object[] { OrdNo, OrdIt }));
            this.buff_cdsOrd.edit();
            this.buff_cdsOrd.setValue("OutNum_", OutNum + Num);
            // 判断是否已出完，更新完成标记
            if (this.buff_cdsOrd.getDouble("OutNum_") >= this.buff_cdsOrd.getDouble("Num_")) 
                this.buff_cdsOrd.setValue("Finish_", 1);
            else 
                this.buff_cdsOrd.setValue("Finish_", 0);
            
            this.buff_cdsOrd.post();
            
            //更新订单数量
            String partCode = this.buff_cdsOrd.getString("PartCode_");//产品货号
            // A positive change on a line that was not already full lowers order demand by Num.
            // With 10 ordered, 4 shipped and 3 more, OutNum_ becomes 7 and the demand entry is -3.
            if (Num > 0.0 && this.buff_cdsOrd.getDouble("Num_") > OutNum) 
            {
                MrpNumStockData data = (MrpNumStockData)um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(this.buff_cdsOrd.getString("CWCode_"));
                if (this.buff_cdsOrd.getDouble("Num_") >= this.buff_cdsOrd.getDouble("OutNum_")) 
                    data.setOrdNum(Num * -1.0);
                else 
                    data.setOrdNum((this.buff_cdsOrd.getDouble("Num_") - OutNum) * -1.0);
                
            } 
            else if (Num < 0.0 && this.buff_cdsOrd.getDouble("Num_") > this.buff_cdsOrd.getDouble("OutNum_")) 
            {
                MrpNumStockData data = (MrpNumStockData)um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                if (this.buff_cdsOrd.getDouble("Num_") >= OutNum) 
                    data.setOrdNum(Num * -1.0);
                else 
                    data.setOrdNum((OutNum - this.buff_cdsOrd.getDouble("Num_") - Num) * -1.0);
            }
        } 
        else 
        {
            // A missing order line stops the save, so the caller's transaction is never committed.
            throw new DataValidateException(String.format("订单单号 %s-%d 不存在，无法回写已出库数量！", new Object[] { OrdNo, OrdIt }));
        }
    }
    
    /**
     * 修改单头合计金额
     * 
     * @param ATBNo 单据号
     * @param ADiffOriAmount 金额差额
     * @param ADifProfit 毛利差额
     * @throws DataValidateException 抛出数据校验异常
     */
    private void UpdateTranH_TOriAmount(String ATBNo, Double ADiffOriAmount, Double ADifProfit) throws DataValidateException
    {
        // Applies amount and profit differences to a document header. The amount difference is
        // added to both TOriAmount_ and Amount_, and the profit difference to Profit_. It runs
        // inside the caller's transaction and throws when the header does not exist.
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_=N'%s' and TBNo_=N'%s' ", "TranB1H", this.getCorpNo(), Utils.safeString(ATBNo));
        cdsTranH.open();
        if (!cdsTranH.eof())
        {
            cdsTranH.edit();
            cdsTranH.setValue("TOriAmount_", cdsTranH.getDouble("TOriAmount_") + ADiffOriAmount);
            cdsTranH.setValue("Amount_", cdsTranH.getDouble("Amount_") + ADiffOriAmount);
            cdsTranH.setValue("Profit_", cdsTranH.getDouble("Profit_") + ADifProfit);
            cdsTranH.post();
            return;
        } 
        throw new DataValidateException(String.format("单据%s不存在, 请重试！", ATBNo));

    }
}
