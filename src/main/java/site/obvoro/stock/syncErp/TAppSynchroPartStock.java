/*
 * Synchronises part stock and document tables with an ERP side. synchro passes each input row to
 * SynchroRecord, which looks up the part in PartInfo, creates or edits its PartStock row, copies
 * the ERP values the three flags allow, and logs any stock change through SaveToTranAEH. The
 * remaining public methods read or update rows of a caller-named table, selected by the session's
 * corp number and the TBNo_ in the input head. A table name must pass isTableName before it is
 * formatted into SQL, and part codes and TBNo_ values go through sqlText first.
 */
package site.obvoro.stock.syncErp;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

import java.util.Arrays;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBNoNotFindException;

@Component
@Scope("prototype")
public class TAppSynchroPartStock extends CustomService {
    /**
     * These flags choose which ERP fields SynchroRecord copies: stock with safety stock, the three
     * sales prices, and the purchase price.
     */
    boolean vStockReadFromERP;
    boolean vOutUPReadFromERP;
    boolean vInUPReadFromERP;


    /**
     * Handles one input row; a part code missing from PartInfo adds a dataOut row with PartCode_
     * and Error_ and writes nothing, so synchro must declare those two columns before the loop.
     */
    private void SynchroRecord(DataRow Item) {
        MysqlQuery cdsPart = new MysqlQuery(this);
        cdsPart.add("select Desc_,Spec_,Unit_,UPControl_,IDCode_ from %s where CorpNo_='%s' and Code_=N'%s'", "PartInfo", getCorpNo(), sqlText(Item.getString("PartCode_")));
        cdsPart.open();
        if (cdsPart.eof()) {
            this.dataOut().append();
            this.dataOut().setValue("PartCode_", Item.getString("PartCode_"));
            this.dataOut().setValue("Error_", "系统中没有登记此商品编号，无法更新！");
            return;
        }

        MysqlQuery cdsStock = new MysqlQuery(this);
        cdsStock.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartStock", getCorpNo(), sqlText(Item.getString("PartCode_")));
        cdsStock.open();
        // A new PartStock row starts with every quantity and price at zero and takes UPControl_
        // from PartInfo, so the stock difference below is measured from zero.
        if (cdsStock.eof()) {
            cdsStock.append();
            cdsStock.setValue("CorpNo_", getCorpNo());
            cdsStock.setValue("Code_", Item.getString("PartCode_"));
            cdsStock.copyRecord(cdsPart.current(), "UPControl_");
            cdsStock.setValue("InUP_", 0.0);
            cdsStock.setValue("OutUP_", 0.0);
            cdsStock.setValue("OutUP2_", 0.0);
            cdsStock.setValue("ListUP_", 0.0);
            cdsStock.setValue("WarnNum_", 0.0);
            cdsStock.setValue("InitStock_", 0.0);
            cdsStock.setValue("Surplus_", 0.0);
            cdsStock.setValue("Stock_", 0.0);
            cdsStock.setValue("PurNum_", 0.0);
            cdsStock.setValue("OrdNum_", 0.0);
            cdsStock.setValue("AppUser_", this.getUserCode());
            cdsStock.setValue("AppDate_", new Datetime());
            cdsStock.setValue("UpdateUser_", this.getUserCode());
            cdsStock.setValue("UpdateDate_", new Datetime());
            cdsStock.setValue("UpdateKey_", Utils.newGuid());
        } else {
            cdsStock.edit();
        }
        if (vOutUPReadFromERP) {
            cdsStock.setValue("OutUP_", Item.getDouble("SalesUPA_"));
            cdsStock.setValue("OutUP2_", Item.getDouble("SalesUPB_"));
            cdsStock.setValue("ListUP_", Item.getDouble("SalesUPC_"));
        }
        if (vInUPReadFromERP) cdsStock.setValue("InUP_", Item.getDouble("Price_"));
        if (vStockReadFromERP) {
            cdsStock.setValue("WarnNum_", Item.getDouble("SafeStock_"));
            // The difference is taken before Stock_ is overwritten: stored 10 and ERP CurStock_ 7
            // log a TranHAE row with Num_ -3, then Stock_ becomes 7; equal values log nothing.
            if (cdsStock.getDouble("Stock_") != Item.getDouble("CurStock_")) {
                SaveToTranAEH(Item.getString("PartCode_"), cdsPart.getString("Desc_"), cdsPart.getString("Spec_"), cdsPart.getString("Unit_"), Item.getDouble("CurStock_") - cdsStock.getDouble("Stock_"));
                cdsStock.setValue("Stock_", Item.getDouble("CurStock_"));
            }
        }
        // Posts the insert or the edit even when no flag changed any value.
        cdsStock.post();
    }

    /**
     * Doubles backslashes and single quotes so the text fits inside a quoted MySQL literal, for
     * example O'Neil becomes O''Neil; null becomes an empty string.
     */
    private static String sqlText(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * The pattern needs at least one character, so null and empty names are rejected, as are names
     * with spaces, dots or quotes.
     */
    private static boolean isTableName(String name) {
        return name != null && name.matches("[A-Za-z0-9_]+");
    }

    /**
     * Outputs one row holding the number of PartStock rows for the corp; a count query returns a
     * row even when nothing matches, so the zero branch covers an empty result set only.
     */
    public boolean GetVinePartNum() {
        this.dataOut().fields().add("VinePartNum_");
        MysqlQuery cdsPart = new MysqlQuery(this);
        cdsPart.add("select count(Code_) as VinePartNum_ from %s where CorpNo_=N'%s'", "PartStock", this.getCorpNo());
        cdsPart.open();
        this.dataOut().append();
        if (cdsPart.eof()) this.dataOut().setValue("VinePartNum_", 0);
        else this.dataOut().setValue("VinePartNum_", cdsPart.getInt("VinePartNum_"));
        return true;
    }

    /**
     * Appends one TranHAE row recording a signed stock change; OldStock_ is written as zero rather
     * than the prior stock, so the change lives only in Num_.
     */
    private void SaveToTranAEH(String APartCode, String ADesc, String ASpec, String AUnit, double AENum) {
        BuildQuery f = new BuildQuery(this);
        f.setMaximum(0);
        f.add("select * ");
        f.add("from %s", "TranHAE");
        f.open();
        f.dataSet().append();
        f.dataSet().setValue("CorpNo_", this.getCorpNo());
        f.dataSet().setValue("Type_", 2);
        f.dataSet().setValue("TBDate_", new FastDate());
        f.dataSet().setValue("PartCode_", APartCode);
        f.dataSet().setValue("Desc_", ADesc);
        f.dataSet().setValue("Spec_", ASpec);
        f.dataSet().setValue("Unit_", AUnit);
        f.dataSet().setValue("Num_", AENum);
        f.dataSet().setValue("OldStock_", 0.0);
        f.dataSet().setValue("SalesCode_", this.getSession().getUserName());
        f.dataSet().setValue("Final_", true);
        f.dataSet().setValue("UpdateUser_", this.getUserCode());
        f.dataSet().setValue("UpdateDate_", new Datetime());
        f.dataSet().setValue("AppUser_", this.getUserCode());
        f.dataSet().setValue("AppDate_", new Datetime());
        f.dataSet().setValue("UpdateKey_", Utils.newGuid());
        f.dataSet().post();
    }

    /**
     * Returns true even when some rows fail; failures show only as Error_ rows in dataOut.
     */
    public boolean synchro() {
        for (String code : Arrays.asList("PartCode_", "Error_")) this.dataOut().fields().add(code);
        for (this.dataIn().first(); !this.dataIn().eof(); this.dataIn().next()) SynchroRecord(this.dataIn().current());
        return true;
    }

    /**
     * An invalid Table_ returns false without querying; a valid table with no matching TBNo_
     * throws TBNoNotFindException, otherwise every matching row is appended to dataOut.
     */
    public boolean SynchroTBNo() throws TBNoNotFindException {
        boolean Result = false;
        String TableName = this.dataIn().head().getString("Table_");
        String TBNo = this.dataIn().head().getString("TBNo_");
        if (!isTableName(TableName)) return Result;
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.clear();
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_=N'%s' order by TBNo_", TableName, this.getCorpNo(), sqlText(TBNo));
        cdsTmp.open();
        if (cdsTmp.eof()) throw new TBNoNotFindException(TBNo);
        this.dataOut().appendDataSet(cdsTmp);
        Result = true;
        return Result;
    }

    /**
     * An empty name gets its own message before the pattern check. Each ERPControl_ key present in
     * the head adds its own condition, for example ERPControl_Read keeps rows whose ERPControl_ is
     * 3 or 4; with no key, all rows of the corp are returned.
     */
    public boolean AllReadFromERP() {
        String TableName = this.dataIn().head().getString("Table_");
        if ("".equals(TableName)) {
            return this.fail("错误的调用方式：表名不允许为空");
        }
        if (!isTableName(TableName)) {
            return this.fail("错误的调用方式：表名不正确");
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        if (this.dataIn().head().exists("ERPControl_Read")) f.byParam("ERPControl_ in (3,4)");
        if (this.dataIn().head().exists("ERPControl_Write")) f.byParam("ERPControl_ in (1,2)");
        if (this.dataIn().head().exists("ERPControl_Check")) f.byParam("ERPControl_ in (2,3,4,5)");
        f.add("select * from %s ", TableName);
        f.setOrderText("order by TBNo_");
        MysqlQuery cdsTmp = f.open();
        // An empty result is reported as a failure, not as an empty list.
        if (cdsTmp.eof()) return this.fail("不存在需要同步的单据，请确认！");
        this.dataOut().appendDataSet(cdsTmp);
        return true;
    }

    /**
     * Unlike SynchroTBNo, this keeps only rows with ERPControl_ above 1 and copies just the first
     * match into the dataOut head rather than the body.
     */
    public boolean SynchroTB() {
        String TableName = this.dataIn().head().getString("Table_");
        String TBNo = this.dataIn().head().getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        if (!isTableName(TableName)) return this.fail("错误的调用方式：表名不正确");
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s' and ERPControl_>1 order by TBNo_", TableName, this.getCorpNo(), sqlText(TBNo));
        cdsTmp.open();
        if (cdsTmp.eof()) return this.fail("没有找到同步单号，请确认！");
        this.dataOut().head().copyValues(cdsTmp.current());
        return true;
    }

    /**
     * The empty TBNo_ check runs before the table name check, and both report by throwing
     * WorkingException rather than through fail.
     */
    public boolean CheckTranDetail() throws WorkingException {
        boolean Result = false;
        String TableName = this.dataIn().head().getString("Table_");
        String TBNo = this.dataIn().head().getString("TBNo_");
        if ("".equals(TBNo)) throw new WorkingException("单号不允许为空，请确认！");
        if (!isTableName(TableName)) throw new WorkingException("错误的调用方式：表名不正确！");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", TableName, this.getCorpNo(), sqlText(TBNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            this.dataOut().appendDataSet(cdsTmp);
            Result = true;
        } else throw new WorkingException("传入的单号不存在，请确认!");
        return Result;
    }

    /**
     * Each of the three head values must be non-empty; the ERP number is then written to ManageNo_
     * of the current row, which is the first match when several rows share the TBNo_.
     */
    public boolean Update_ManageNo() throws WorkingException {
        boolean Result = false;
        String TableName = this.dataIn().head().getString("Table_");
        String TBNo = this.dataIn().head().getString("TBNo_");
        String ERPTBNo = this.dataIn().head().getString("ERPTBNo_");
        if ("".equals(TableName)) throw new WorkingException("错误的调用方式：表名不允许为空！");
        if ("".equals(TBNo)) throw new WorkingException("传入的单号不允许为空，请确认！");
        if ("".equals(ERPTBNo)) throw new WorkingException("传入的ERP单号不运行为空，请确认！");
        if (!isTableName(TableName)) throw new WorkingException("错误的调用方式：表名不正确！");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", TableName, this.getCorpNo(), sqlText(TBNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTmp.edit();
            cdsTmp.setValue("ManageNo_", ERPTBNo);
            cdsTmp.post();
            Result = true;
        } else throw new WorkingException("传入的单号不存在，请确认！");
        return Result;
    }

    /**
     * Writes the head's ERPControl_ value into the first matching row; this is the value
     * AllReadFromERP and SynchroTB later filter on.
     */
    public boolean Update_ERPControl() throws WorkingException {
        boolean Result = false;
        String TableName = this.dataIn().head().getString("Table_");
        String TBNo = this.dataIn().head().getString("TBNo_");
        Integer ERPControl = this.dataIn().head().getInt("ERPControl_");
        if ("".equals(TableName)) throw new WorkingException("错误的调用方式：表名不允许为空！");
        if ("".equals(TBNo)) throw new WorkingException("错误的调用方式：单号不允许为空！");
        if (!isTableName(TableName)) throw new WorkingException("错误的调用方式：表名不正确！");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", TableName, this.getCorpNo(), sqlText(TBNo));
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            cdsTmp.edit();
            cdsTmp.setValue("ERPControl_", ERPControl);
            cdsTmp.post();
            Result = true;
        } else throw new WorkingException("传入的单号不存在，请确认！");
        return Result;
    }
}
