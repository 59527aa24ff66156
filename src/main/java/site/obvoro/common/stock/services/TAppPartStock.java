package site.obvoro.common.stock.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.SqlWhere.LinkOptionEnum;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.stock.bo.GetStockDetail;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.stock.bo.UpdateSafeNum;

@Component
@Scope("prototype")
public class TAppPartStock extends CustomService {

    /** The enabled warehouses in their order; with warehouse access on, those the user may use. */
    public boolean GetDfPartCWList() {
        BuildQuery f = new BuildQuery(this);
        f.byField("sl.CorpNo_", getCorpNo());
        f.byField("sl.Disable_", false);
        f.add("select sl.CWCode_,sl.Remark_,sl.Default_ from %s sl", "stockcwlist");
        if (CorpConfig.enableWHAccess(this)) {
            f.add("inner join %s wh on wh.CorpNo_=sl.CorpNo_ and wh.CWCode_=sl.CWCode_", "WHAccess");
            f.byField("wh.UserCode_", getUserCode());
        }
        f.setOrderText("order by sl.It_,sl.CWCode_");
        dataOut().appendDataSet(f.open());
        return true;
    }

    /**
     * Products to choose from, with their total stock, or with CWCode_ the stock of that warehouse:
     * by code (PartCode_), brand, classes and a text found in code, name, spec or barcodes; Stock_
     * true keeps those whose stock is not zero. OriUP_ is the price a stock document takes (the
     * purchase price), GoodUP_ the standard price (ListUP_); Unit1_ and Rate1_ are the product's
     * package unit and size.
     */
    public boolean SelectProduct() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", getCorpNo());
        if (headIn.hasValue("PartCode_"))
            f.byField("pi.Code_", headIn.getString("PartCode_"));
        for (String field : new String[] { "Brand_", "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                f.byField("pi." + field, headIn.getString(field));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.Barcode_" },
                    headIn.getString("SearchText_"));
        String cwCode = headIn.getString("CWCode_");
        if (headIn.getBoolean("Stock_") && cwCode.isEmpty())
            f.byParam("ifnull(ps.Stock_,0)<>0");
        f.add("select pi.Code_,pi.Code_ as PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.Brand_,pi.Class1_,pi.Class2_,");
        f.add("pi.Class3_,pi.CWCode_,pi.DefaultCW_,pi.UPControl_,pi.InUP_ as OriUP_,pi.ListUP_ as GoodUP_,");
        f.add("pi.Classify_,pi.ReadmeUrl_,pi.Remark_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,");
        f.add("ifnull(ps.Stock_,0) as Stock_ from %s pi", "PartInfo");
        f.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        f.setOrderText("order by pi.Code_");
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(f.open());
        if (!cwCode.isEmpty() && !dataOut().records().isEmpty()) {
            // the latest month row of the warehouse of each product, read at once for all of them
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select PartCode_,Stock_ from %s", "StockNum");
            ds.addWhere().eq("CorpNo_", getCorpNo()).eq("CWCode_", cwCode)
                    .in("PartCode_", dataOut().records().stream().map(row -> row.getString("Code_")).toList()).build();
            ds.add("and YM_<=? order by YM_").sql().addParams(List.of(thisMonth()));
            ds.openReadonly();
            Map<String, Double> stocks = new HashMap<>();
            for (DataRow row : ds.records())
                stocks.put(row.getString("PartCode_"), row.getDouble("Stock_"));
            for (DataRow row : dataOut().records())
                row.setValue("Stock_", stocks.getOrDefault(row.getString("Code_"), 0d));
            if (headIn.getBoolean("Stock_"))
                dataOut().records().removeIf(row -> row.getDouble("Stock_") == 0);
        }
        return true;
    }

    /**
     * Products with their stock, by the searches of the stock screens: all warehouses together
     * (PartStock), or with CWCode_ the latest month row of that warehouse (StockNum). ObjType_ keeps
     * the products of that class and its sub-classes; no class rows (IsType_) are answered, as no
     * table here keeps the names of the classes.
     */
    public boolean download() {
        DataRow headIn = dataIn().head();
        boolean byCW = headIn.hasValue("CWCode_");
        String stock = byCW ? "ifnull(cw.Stock_,0)" : "ifnull(ps.Stock_,0)";
        String avaiStock = byCW ? "ifnull(cw.AvaiStock_,0)" : "ifnull(ps.AvaiStock_,0)";

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pi.Code_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.ObjType_,pi.Desc_,pi.Spec_,");
        ds.add("pi.EnDesc_,pi.EnSpec_,pi.Unit_,pi.BoxUnit_,pi.BoxNum_,pi.Classify_,pi.PartType_,pi.PartSource_,");
        ds.add("pi.PushMonth_,pi.Used_,pi.Barcode_,pi.OldBarcode_,pi.IDCode_,pi.BoxCode_,pi.PYCode_,pi.ReadmeUrl_,");
        ds.add("pi.CWCode_,pi.DefaultCW_,pi.AllowDiscount_,pi.ShareRate_,pi.DullStock_,pi.ForecastCountMRP_,");
        ds.add("pi.Remark_,pi.AppDate_,pi.OutUP_,pi.OutUP2_,pi.ListUP_,pi.DeliveryCycle_,");
        // ChangeInUP: the cost price stands for the purchase price
        ds.add(headIn.getBoolean("ChangeInUP") ? "pi.CostUP_ as InUP_," : "pi.InUP_,");
        ds.add("ifnull(ps.InitStock_,0) as InitStock_,ifnull(ps.WarnNum_,0) as WarnNum_,");
        ds.add("ifnull(ps.MaxStock_,0) as MaxStock_,ifnull(ps.OrdNum_,0) as OrdNum_,ifnull(ps.PurNum_,0) as PurNum_,");
        ds.add(stock + " as Stock_," + avaiStock + " as AvaiStock_");
        ds.add("from %s pi", "PartInfo");
        ds.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        if (byCW) {
            ds.add("inner join %s cw on cw.CorpNo_=pi.CorpNo_ and cw.PartCode_=pi.Code_ and cw.CWCode_=?", "StockNum");
            ds.add("and cw.YM_=(select max(x.YM_) from %s x where x.CorpNo_=cw.CorpNo_", "StockNum");
            ds.add("and x.PartCode_=cw.PartCode_ and x.CWCode_=cw.CWCode_ and x.YM_<=?)");
            ds.sql().addParams(List.of(headIn.getString("CWCode_"), thisMonth()));
        }

        SqlWhere where = ds.addWhere().eq("pi.CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_"))
            where.eq("pi.Code_", headIn.getString("Code_"));
        if (headIn.hasValue("Barcode_"))
            where.AND().eq("pi.Barcode_", headIn.getString("Barcode_")).or().eq("pi.OldBarcode_",
                    headIn.getString("Barcode_"));
        if (headIn.hasValue("ObjType_"))
            where.like("pi.ObjType_", headIn.getString("ObjType_"), LinkOptionEnum.Right);
        if (headIn.hasValue("Brand_") && !"*".equals(headIn.getString("Brand_")))
            where.eq("pi.Brand_", headIn.getString("Brand_"));
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        if (headIn.hasValue("Desc_"))
            where.like("pi.Desc_", headIn.getString("Desc_"), LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("pi.Spec_", headIn.getString("Spec_"), LinkOptionEnum.All);
        if (headIn.hasValue("WHCode_"))
            where.eq("pi.CWCode_", headIn.getString("WHCode_"));
        if (headIn.hasValue("Assortment"))
            where.eq("pi.Classify_", headIn.getInt("Assortment"));
        if (headIn.hasValue("PushMonth_"))
            where.eq("pi.PushMonth_", headIn.getInt("PushMonth_"));
        if (headIn.hasValue("PartSource_"))
            where.eq("pi.PartSource_", headIn.getInt("PartSource_"));
        if (headIn.hasValue("SearchText_"))
            searchText(where, headIn.getString("SearchText_"), "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_",
                    "pi.Barcode_", "pi.OldBarcode_", "pi.Brand_");
        where.build();
        accredit(ds);
        if (headIn.hasValue("ListUP_From"))
            and(ds, "pi.ListUP_>=?", headIn.getDouble("ListUP_From"));
        if (headIn.hasValue("ListUP_To"))
            and(ds, "pi.ListUP_<=?", headIn.getDouble("ListUP_To"));
        if (headIn.hasValue("Stock_From"))
            and(ds, stock + ">=?", headIn.getDouble("Stock_From"));
        if (headIn.hasValue("Stock_To"))
            and(ds, stock + "<=?", headIn.getDouble("Stock_To"));
        // Stock_ given: the stock is not that value (0 for "stock not zero")
        if (headIn.hasValue("Stock_"))
            and(ds, stock + "<>?", headIn.getDouble("Stock_"));
        ds.add("order by pi.Code_");
        if (headIn.hasValue("MaxRecord_"))
            ds.sql().setMaximum(headIn.getInt("MaxRecord_"));
        ds.open();

        DataSet dataOut = dataOut().appendDataSet(ds);
        for (DataRow row : dataOut.records()) {
            // held by sales orders; and the stock after what is to come in and go out
            row.setValue("OccupyStock", row.getDouble("Stock_") - row.getDouble("AvaiStock_"));
            row.setValue("VirtualStock_",
                    row.getDouble("Stock_") + row.getDouble("PurNum_") - row.getDouble("OrdNum_"));
        }
        return true;
    }

    /** download() for a caller holding this bean: headIn is the search; answers the products with state 1. */
    public DataSet download(IHandle handle, DataRow headIn) {
        setSession(handle.getSession());
        dataIn().head().copyValues(headIn);
        download();
        return dataOut().setState(1);
    }

    /** Writes the fields of each line onto the product Code_ (PartInfo). */
    public boolean modify() throws PartNotFindException {
        try (Transaction tx = new Transaction(this)) {
            for (DataRow line : dataIn().records()) {
                MysqlQuery ds = openPart(line.getString("Code_"));
                if (ds.eof())
                    throw new PartNotFindException(line.getString("Code_"));
                copyValues(ds, line);
                ds.setValue("CorpNo_", getCorpNo());
                ds.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * A new product of the fields of the head (PartInfo); one that names no class belongs to the
     * class of all products, 1003.
     */
    public boolean Append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("商品编号不允许为空！", code.isEmpty());
        MysqlQuery ds = openPart(code);
        DataValidateException.stopRun(String.format("商品编号 %s 已存在！", code), !ds.eof());
        ds.append();
        copyValues(ds, headIn);
        ds.setValue("CorpNo_", getCorpNo());
        if (!headIn.hasValue("ObjType_"))
            ds.setValue("ObjType_", "1003");
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return true;
    }

    /**
     * The fields onto the product; a box quantity given as an empty text (the ERP's item without
     * Rate1_) is no number: the column keeps its value, a new product its default.
     */
    private static void copyValues(MysqlQuery ds, DataRow values) {
        Object boxNum = ds.getValue("BoxNum_");
        ds.current().copyValues(values);
        if (values.getString("BoxNum_").isBlank())
            ds.setValue("BoxNum_", boxNum);
    }

    private MysqlQuery openPart(String code) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        return ds.open();
    }

    /**
     * The lines of confirmed sales orders (OrdH/OrdB, OD) of a product that hold stock: Num_ is what
     * is not yet shipped, AvaiStock_ the stock still available after the line, in order of date.
     */
    public boolean getAvaiStock() throws DataValidateException {
        String partCode = dataIn().head().getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", partCode.isEmpty());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.TBNo_,b.It_,h.TBDate_,b.CWCode_,b.PartCode_,b.Num_-b.OutNum_ as Num_");
        ds.add("from %s b", "OrdB");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
        ds.addWhere()
                .eq("b.CorpNo_", getCorpNo())
                .eq("b.PartCode_", partCode)
                .eq("h.TB_", "OD")
                .eq("b.Final_", true)
                .eq("b.Finish_", 0)
                .build();
        ds.add("and b.Num_>b.OutNum_");
        ds.add("order by h.TBDate_,h.TBNo_,b.It_");
        ds.open();

        double avaiStock = GetStockTotal.getStockNum(this, getCorpNo(), partCode);
        DataSet dataOut = dataOut().appendDataSet(ds);
        for (DataRow row : dataOut.records()) {
            avaiStock -= row.getDouble("Num_");
            row.setValue("AvaiStock_", avaiStock);
        }
        return true;
    }

    /** The stock change log (StockNumLog) of a product, by dates, document and warehouse. */
    public boolean getStockNumLog() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", partCode.isEmpty());
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TBDate_,TBNo_,PartCode_,CWCode_,Status_,CurStock_,InNum_,OutNum_,NewStock_,AppUser_,AppDate_");
        ds.add("from %s", "StockNumLog");
        SqlWhere where = ds.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", partCode);
        if (headIn.hasValue("CWCode_"))
            where.eq("CWCode_", headIn.getString("CWCode_"));
        String tbNo = headIn.getString("TBNo_").trim();
        if (!tbNo.isEmpty() && !"*".equals(tbNo))
            where.like("TBNo_", tbNo, LinkOptionEnum.All);
        where.build();
        if (headIn.hasValue("TBDate_From"))
            and(ds, "TBDate_>=?", headIn.getFastDate("TBDate_From"));
        if (headIn.hasValue("TBDate_To"))
            and(ds, "TBDate_<=?", headIn.getFastDate("TBDate_To"));
        ds.add("order by AppDate_,UID_");
        dataOut().appendDataSet(ds.open());
        return true;
    }

    /**
     * The safety stock of a product in each enabled warehouse (this month's StockNum row), with
     * the warehouse's stock now; the upper limit is answered as UPSafeStock_.
     */
    public boolean SearchSafeStockSet() throws DataValidateException {
        String partCode = dataIn().head().getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", partCode.isEmpty());
        int ym = thisMonth();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sl.CWCode_,ifnull(sn.SafeStock_,0) as SafeStock_,ifnull(sn.UpSafeStock_,0) as UPSafeStock_,");
        ds.add("ifnull((select s.Stock_ from %s s where s.CorpNo_=sl.CorpNo_ and s.CWCode_=sl.CWCode_", "StockNum");
        ds.add("and s.PartCode_=? and s.YM_<=? order by s.YM_ desc limit 1),0) as Stock_");
        ds.add("from %s sl", "stockcwlist");
        ds.add("left join %s sn on sn.CorpNo_=sl.CorpNo_ and sn.CWCode_=sl.CWCode_", "StockNum");
        ds.add("and sn.PartCode_=? and sn.YM_=?");
        ds.sql().addParams(List.of(partCode, ym, partCode, ym));
        ds.addWhere().eq("sl.CorpNo_", getCorpNo()).eq("sl.Disable_", false).build();
        ds.add("order by sl.It_,sl.CWCode_");
        DataSet dataOut = dataOut().appendDataSet(ds.open());
        for (DataRow row : dataOut.records())
            row.setValue("PartCode_", partCode);
        return true;
    }

    /** Sets the safety stock of the product PartCode_ in the warehouses of the Selected records. */
    public boolean SetSafeStock() throws DataValidateException {
        DataSet dataIn = dataIn();
        String partCode = dataIn.head().getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", partCode.isEmpty());
        try (Transaction tx = new Transaction(this)) {
            UpdateSafeNum obj = new UpdateSafeNum();
            obj.init(this);
            obj.setPartCode(partCode);
            for (DataRow row : dataIn.records()) {
                if (!row.getBoolean("Selected"))
                    continue;
                String cwCode = row.getString("CWCode_");
                double safeStock = row.getDouble("SafeStock_");
                double upSafeStock = row.getDouble("UpSafeStock_");
                DataValidateException.stopRun(String.format("商品 %s，仓别 %s，安全库存上限必须大于等于安全库存下限！",
                        partCode, cwCode), upSafeStock < safeStock);
                obj.update(cwCode, safeStock, upSafeStock);
            }
            tx.commit();
        }
        return true;
    }

    /**
     * Products in stock by the days since their stock last changed (the last confirmed change in
     * StockNumLog, else the day the product was made): LastUpdate_ and KeepDays_.
     */
    public boolean SearchStockUpdate() {
        DataRow headIn = dataIn().head();
        String lastUpdate = "ifnull(lg.LastDate,date(pi.AppDate_))";
        String keepDays = "datediff(curdate()," + lastUpdate + ")";
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,");
        ds.add("pi.InUP_,pi.OutUP2_,pi.ListUP_,ps.Stock_,");
        ds.add(lastUpdate + " as LastUpdate_," + keepDays + " as KeepDays_");
        ds.add("from %s pi", "PartInfo");
        ds.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        ds.add("left join (select PartCode_,max(TBDate_) as LastDate from %s", "StockNumLog");
        ds.add("where CorpNo_=? and Status_=1 group by PartCode_) lg on lg.PartCode_=pi.Code_");
        ds.sql().addParams(List.of(getCorpNo()));
        SqlWhere where = ds.addWhere().eq("pi.CorpNo_", getCorpNo());
        if (headIn.hasValue("Brand_") && !"*".equals(headIn.getString("Brand_")))
            where.eq("pi.Brand_", headIn.getString("Brand_"));
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        if (headIn.hasValue("SearchText_"))
            searchText(where, headIn.getString("SearchText_"), "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_",
                    "pi.Barcode_", "pi.OldBarcode_", "pi.Brand_");
        where.build();
        accredit(ds);
        ds.add("and ps.Stock_>0");
        if (headIn.hasValue("KeepDays_From"))
            and(ds, keepDays + ">=?", headIn.getInt("KeepDays_From"));
        if (headIn.hasValue("KeepDays_To"))
            and(ds, keepDays + "<=?", headIn.getInt("KeepDays_To"));
        ds.add("order by KeepDays_ desc,pi.Code_");
        if (headIn.hasValue("MaxRecord_"))
            ds.sql().setMaximum(headIn.getInt("MaxRecord_"));
        DataSet dataOut = dataOut().appendDataSet(ds.open());
        for (DataRow row : dataOut.records())
            row.setValue("PartClass", PartClassField.getClassPath(row));
        return true;
    }

    private static int thisMonth() {
        return Integer.parseInt(new Datetime().getYearMonth());
    }

    /** Adds "and text" with its values as parameters, after the where. */
    private static void and(MysqlQuery ds, String text, Object... values) {
        ds.add("and " + text);
        ds.sql().addParams(List.of(values));
    }

    /**
     * The condition, as SQL text for the callers that build their statement as text, that every word
     * of text stands in one of the product's (table alias) code, names or barcodes: the words' quotes
     * are doubled (Utils.safeString).
     */
    public static String AddSearch(String alias, String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.trim().split("\\s+")) {
            String like = "'%" + Utils.safeString(word) + "%'";
            List<String> items = new ArrayList<>();
            for (String field : new String[] { "Code_", "Desc_", "Spec_", "PYCode_", "Barcode_", "OldBarcode_", "Brand_" })
                items.add(alias + "." + field + " like " + like);
            words.add("(" + String.join(" or ", items) + ")");
        }
        return "(" + String.join(" and ", words) + ")";
    }

    private static void searchText(SqlWhere where, String text, String... fields) {
        for (String word : text.trim().split("\\s+")) {
            SqlWhere group = where.AND();
            for (int i = 0; i < fields.length; i++) {
                if (i > 0)
                    group.or();
                group.like(fields[i], word, LinkOptionEnum.All);
            }
        }
    }

    /** With user accredit on, only the product classes granted to the user (UserAccredit). */
    private void accredit(MysqlQuery ds) {
        if (PdmTools.enableUserAccredit(this))
            and(ds, "exists(select * from UserAccredit ua where ua.CorpNo_=pi.CorpNo_ and ua.UserCode_=?"
                    + " and left(pi.ObjType_,length(ua.ObjCode_))=ua.ObjCode_)", getUserCode());
    }

    /** The stock of product PartCode_ in warehouse CWCode_ now, as Stock_ of the head. */
    public boolean GetStockNum() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", partCode.isEmpty());
        dataOut().head().setValue("Stock_", GetStockDetail.getStockNum(this, partCode, headIn.getString("CWCode_")));
        return true;
    }

}
