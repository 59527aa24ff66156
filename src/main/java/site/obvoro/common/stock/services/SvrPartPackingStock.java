/*
 * Serves the stocking-table screens. They read the rows of t_part_packing_stock and
 * t_part_packing_way, joined to PartInfo, and they create draft transfers and purchases from them.
 * Every product query goes through filterParts, so all screens filter products the same way.
 * demandByName sums the first suggested shipment and the stock by product name; searchDADetail and
 * transferDetail derive purchase and transfer quantities from it. searchPartPurNum combines
 * PackingStockData with per-product sums. createAH and createDA write their body lines first,
 * refuse a document with no line, then write the head and commit.
 */
package site.obvoro.common.stock.services;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;

/**
 * The stocking table (商品备货表) of the sites, as SvrTaskPartPackingStock worked it out, and the
 * transfers and purchases made from it. The demand of the sites EU, US and GB (欧洲, 美国, 英国) is
 * what their first suggested shipments ask for.
 */
@Component
@Scope("prototype")
public class SvrPartPackingStock extends CustomService {
    /**
     * This order sets AHNum1 to AHNum3 in searchPartPurNum. The names also prefix the demand
     * fields, such as EUShipNum_.
     */
    private static final String[] SITES = { "EU", "US", "GB" };
    /**
     * Way rows with an It_ above this are not copied, so a row carries at most 15 sets of batch
     * columns.
     */
    private static final int WAY_BATCHES = 15;

    /** The sites (Group_). */
    public boolean getGroups() {
        // One row per distinct non-empty site, in sorted order.
        for (String group : new PackingStockData(this).groups())
            dataOut().append().setValue("Group_", group);
        return true;
    }

    /** The products' filter of the screens: text, brand (* all), classes, name, spec, person in charge. */
    private void filterParts(BuildQuery f, DataRow headIn) {
        // Callers must alias PartInfo as p, since every condition here names p.
        f.byParam("p.ObjType_ like '1003%'");
        if (headIn.hasValue("PartCode_"))
            f.byField("p.Code_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "p.Code_", "p.Desc_", "p.Spec_" }, headIn.getString("SearchText_"));
        // A Brand_ of * means any brand.
        if (headIn.hasValue("Brand_") && !"*".equals(headIn.getString("Brand_")))
            f.byField("p.Brand_", headIn.getString("Brand_"));
        for (String field : new String[] { "Class1_", "Class2_", "Class3_", "PartType_" })
            if (headIn.hasValue(field))
                f.byField("p." + field, headIn.getString(field));
        if (headIn.hasValue("Desc_"))
            f.byLink(new String[] { "p.Desc_" }, headIn.getString("Desc_"));
        if (headIn.hasValue("Spec_"))
            f.byLink(new String[] { "p.Spec_" }, headIn.getString("Spec_"));
    }

    /**
     * A null group reads every site's rows, as demandByName needs.
     */
    private BuildQuery openTable(DataRow headIn, String group) {
        BuildQuery f = new BuildQuery(this);
        f.byField("s.CorpNo_", getCorpNo());
        if (group != null)
            f.byField("s.Group_", group);
        filterParts(f, headIn);
        f.add("select s.*,p.Desc_,p.Spec_,p.Unit_,p.Brand_ from %s s", "t_part_packing_stock");
        f.add("inner join %s p on p.CorpNo_=s.CorpNo_ and p.Code_=s.PartCode_", "PartInfo");
        return f;
    }

    /**
     * The stocking table of the site CWGroup_, each product with its batches on the way
     * (AHDate1_, WayStock1_, ArrivalDate1_, WayStockWarn1_ ...); Sort names a field to sort by,
     * the largest first.
     */
    public boolean search() {
        DataRow headIn = dataIn().head();
        String group = headIn.getString("CWGroup_");
        BuildQuery f = openTable(headIn, group);
        String sort = headIn.getString("Sort");
        // Sort is used only when it is one of three fixed field names. Any other value sorts by
        // product code, so the head value never reaches the SQL text unchecked.
        f.setOrderText(List.of("DayTarget7_", "FBASaleDays_", "TSaleDays_").contains(sort)
                ? String.format("order by s.%s desc,s.PartCode_", sort) : "order by s.PartCode_");
        MysqlQuery ds = f.open();

        // The site's way rows are read once, ordered by product and It_.
        MysqlQuery ways = new MysqlQuery(this);
        ways.add("select * from %s", "t_part_packing_way");
        ways.addWhere().eq("CorpNo_", getCorpNo()).eq("Group_", group).build();
        ways.add("order by PartCode_,It_");
        ways.open();
        for (DataRow row : ds.records()) {
            // Every way row is scanned for every product, so the cost grows with products times
            // way rows.
            for (DataRow way : ways.records()) {
                int it = way.getInt("It_");
                // It_ numbers the columns: a way row with It_ 2 fills AHDate2_, WayStock2_,
                // ArrivalDate2_ and WayStockWarn2_.
                if (!way.getString("PartCode_").equals(row.getString("PartCode_")) || it > WAY_BATCHES)
                    continue;
                row.setValue("AHDate" + it + "_", way.getFastDate("AHDate_"));
                row.setValue("WayStock" + it + "_", way.getDouble("WayStock_"));
                row.setValue("ArrivalDate" + it + "_", way.getFastDate("ArrivalDate_"));
                row.setValue("WayStockWarn" + it + "_", way.getDouble("WayStockWarn_"));
            }
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /** The products of the site to ship in the days TBDate_From..To: the first suggested shipment. */
    public boolean searchDetail() {
        DataRow headIn = dataIn().head();
        BuildQuery f = openTable(headIn, headIn.getString("CWGroup_"));
        // Keeps only products whose first suggested shipment falls in the days and has a positive
        // quantity.
        f.byBetween("s.SuggestShipDate1_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byParam("s.SuggestShipNum1_>0");
        f.setOrderText("order by s.SuggestShipDate1_,s.PartCode_");
        MysqlQuery ds = f.open();
        for (DataRow row : ds.records()) {
            // Num_ and AHNum both start at the suggested quantity.
            row.setValue("SuggestShipDate_", row.getFastDate("SuggestShipDate1_"));
            row.setValue("Num_", row.getDouble("SuggestShipNum1_"));
            row.setValue("AHNum", row.getDouble("SuggestShipNum1_"));
        }
        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * The demand of the sites in the days TBDate_From..To by product name (Desc_), with the stock
     * at home, at the factory (on purchase) and overseas.
     */
    private Map<String, DataRow> demandByName(DataRow headIn) {
        // No site is given, so every site's rows add to the demand.
        BuildQuery f = openTable(headIn, null);
        f.byBetween("s.SuggestShipDate1_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.setOrderText("order by p.Desc_,s.PartCode_");
        Map<String, DataRow> result = new LinkedHashMap<>();
        // Keyed by product code, to tell when a product's stock has already been added.
        Map<String, Boolean> counted = new java.util.HashMap<>();
        for (DataRow row : f.open().records()) {
            // Products that share a name merge into one item. The LinkedHashMap keeps the order of
            // the names.
            DataRow item = result.computeIfAbsent(row.getString("Desc_"), key -> {
                DataRow value = new DataRow();
                value.setValue("Desc_", key);
                for (String field : new String[] { "Stock_", "PurNum_", "OverseaStock_", "EUShipNum_", "USShipNum_",
                        "GBShipNum_", "TotalShipNum_" })
                    value.setValue(field, 0);
                return value;
            });
            // a product's own stock counts once, whatever its number of sites
            if (counted.put(row.getString("PartCode_"), true) == null)
                for (String field : new String[] { "Stock_", "PurNum_", "OverseaStock_" })
                    item.setValue(field, item.getDouble(field) + row.getDouble(field));
            // A product with EU and US rows, each carrying Stock_ 50, adds 50 to Stock_ but both
            // shipments to the demand. Sites outside SITES add to no demand field.
            String site = row.getString("Group_");
            if (List.of(SITES).contains(site)) {
                item.setValue(site + "ShipNum_", item.getDouble(site + "ShipNum_") + row.getDouble("SuggestShipNum1_"));
                item.setValue("TotalShipNum_", item.getDouble("TotalShipNum_") + row.getDouble("SuggestShipNum1_"));
            }
        }
        return result;
    }

    /** What to buy of each product name: the demand less the stock at home and on purchase. */
    public boolean searchDADetail() {
        for (DataRow item : demandByName(dataIn().head()).values()) {
            // With a demand of 120, stock of 30 and purchases of 50, 40 is to be bought. A result
            // of 0 or less is skipped.
            double num = item.getDouble("TotalShipNum_") - item.getDouble("Stock_") - item.getDouble("PurNum_");
            if (num <= 0)
                continue;
            dataOut().append().current().copyValues(item);
            dataOut().setValue("Num_", num);
            dataOut().setValue("DANum", num);
        }
        return true;
    }

    /** What to call from the factory (the purchases not yet in) to meet the demand beyond the home stock. */
    public boolean transferDetail() {
        for (DataRow item : demandByName(dataIn().head()).values()) {
            // With a demand of 120 and stock of 30, 90 is needed, capped at the 50 on purchase, so
            // 50 is transferred. A demand of 20 against stock of 30 gives -10 and is skipped.
            double num = Math.min(item.getDouble("TotalShipNum_") - item.getDouble("Stock_"), item.getDouble("PurNum_"));
            if (num <= 0)
                continue;
            dataOut().append().current().copyValues(item);
            dataOut().setValue("TransferNum_", num);
        }
        return true;
    }

    /**
     * Each product across the sites: stock (Group1_..3_), days of sales the stock lasts
     * (Group4_..6_) and daily sales (Group7_..9_) of the first three sites, named in the head
     * (Groups, separated by `); CusCode_ keeps the products the customer buys.
     */
    public boolean productSearch() {
        DataRow headIn = dataIn().head();
        List<String> groups = new PackingStockData(this).groups();
        // Only the first three sites of the sorted list get columns; fewer sites give fewer
        // columns.
        List<String> shown = groups.subList(0, Math.min(3, groups.size()));
        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", getCorpNo());
        filterParts(f, headIn);
        if (headIn.hasValue("CusCode_"))
            f.byParam("exists(select * from part_cus c where c.CorpNo_=p.CorpNo_ and c.PartCode_=p.Code_ and c.CusCode_=?)",
                    headIn.getString("CusCode_"));
        f.add("select p.Code_ as PartCode_,p.Desc_,p.Spec_,p.Unit_ from %s p", "PartInfo");
        f.setOrderText("order by p.Code_");
        MysqlQuery ds = f.open();
        // The whole stocking table is read once; locate then finds the row of each product and
        // site.
        MysqlQuery table = new MysqlQuery(this);
        table.add("select PartCode_,Group_,ConsignAvaiStock_,TSaleDays_,DayTarget_ from %s", "t_part_packing_stock");
        table.addWhere().eq("CorpNo_", getCorpNo()).build();
        table.open();
        for (DataRow row : ds.records()) {
            for (int i = 0; i < shown.size(); i++) {
                double stock = 0, days = 0, day = 0;
                // With no row for that product and site, all three figures stay 0.
                if (table.locate("PartCode_;Group_", row.getString("PartCode_"), shown.get(i))) {
                    stock = table.getDouble("ConsignAvaiStock_");
                    days = table.getDouble("TSaleDays_");
                    day = table.getDouble("DayTarget_");
                }
                // Site index i fills Group(i+1)_, Group(i+4)_ and Group(i+7)_; the second site
                // fills Group2_, Group5_ and Group8_.
                row.setValue(String.format("Group%s_", i + 1), stock);
                row.setValue(String.format("Group%s_", i + 4), days);
                row.setValue(String.format("Group%s_", i + 7), day);
            }
        }
        dataOut().appendDataSet(ds);
        // Groups tells the screen which site each column group stands for.
        dataOut().head().setValue("Groups", String.join("`", shown));
        return true;
    }

    /**
     * By product name for the months YMFrom..YMTo: the home stock at the start, what the home
     * warehouses took in (transfers left out), what was sent to the sites EU, US and GB (AHNum1..3)
     * and what stock counts changed (AENum); and now: the stock at home, on purchase, at the sites'
     * sales warehouses and overseas.
     */
    public boolean searchPartPurNum() {
        DataRow headIn = dataIn().head();
        // YMFrom and YMTo are a four-digit year followed by the month. from is the first day of
        // YMFrom's month, and to is the last day of YMTo's month.
        FastDate from = new FastDate(headIn.getString("YMFrom").substring(0, 4) + "-"
                + headIn.getString("YMFrom").substring(4) + "-01");
        FastDate to = new FastDate(headIn.getString("YMTo").substring(0, 4) + "-" + headIn.getString("YMTo").substring(4)
                + "-01").toMonthEof();
        PackingStockData data = new PackingStockData(this);
        List<String> home = data.homeWarehouses();
        // The sales warehouses of every site, used for ConsignAvaiStock_.
        List<String> sales = data.groups().stream().flatMap(group -> data.salesWarehouses(group).stream()).toList();
        Map<String, DataRow> result = new LinkedHashMap<>();
        for (DataRow part : data.parts()) {
            // Here SearchText_ is a plain substring of the name, not the byLink match used in
            // filterParts.
            if (headIn.hasValue("SearchText_") && !part.getString("Desc_").contains(headIn.getString("SearchText_")))
                continue;
            String code = part.getString("Code_");
            // Products that share a name add into one item through add.
            DataRow item = result.computeIfAbsent(part.getString("Desc_"), key -> new DataRow().setValue("Desc_", key));
            // The opening stock is the InitStock_ of the YMFrom month in the home warehouses.
            add(item, "InitStock_", sum("select ifnull(sum(InitStock_),0) as v from StockNum", code, home, "YM_=?",
                    Integer.parseInt(headIn.getString("YMFrom"))));
            add(item, "PurNum_", part.getDouble("PurNum_"));
            // Home intake over the period, with transfer numbers (AH) excluded.
            add(item, "InNum_", sum("select ifnull(sum(InNum_),0) as v from StockNumLog", code, home,
                    "TBDate_ between ? and ? and TBNo_ not like 'AH%'", from, to));
            for (int i = 0; i < SITES.length; i++) {
                // The site's transit warehouses. A site without any gives 0 with no query.
                List<String> site = data.transitWarehouses(SITES[i]).stream().map(row -> row.getString("CWCode_")).toList();
                add(item, "AHNum" + (i + 1), site.isEmpty() ? 0 : sum("select ifnull(sum(b.Num_),0) as v from TranB3B b "
                        + "inner join TranB3H h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", code, site,
                        "h.TB_='AH' and h.Final_=1 and h.TBDate_ between ? and ?", from, to));
            }
            // AENum sums the AdjuNum_ of the home warehouses over the months.
            add(item, "AENum", sum("select ifnull(sum(AdjuNum_),0) as v from StockNum", code, home, "YM_ between ? and ?",
                    Integer.parseInt(headIn.getString("YMFrom")), Integer.parseInt(headIn.getString("YMTo"))));
            // The first stock call loads every product's latest stock into PackingStockData, and
            // later calls reuse that cache.
            add(item, "Stock_", data.stock(code, home));
            add(item, "ConsignAvaiStock_", data.stock(code, sales));
            add(item, "OverseaStock_", data.stock(code, data.siteWarehouses()));
        }
        for (DataRow item : result.values())
            dataOut().append().current().copyValues(item);
        return true;
    }

    private static void add(DataRow item, String field, double value) {
        // A field not yet set is read through getDouble before the addition; the first add of each
        // field relies on this.
        item.setValue(field, item.getDouble(field) + value);
    }

    /** One figure of the product in those warehouses; the warehouse field is CWCode_ or, for transfers, TarWHCode_. */
    private double sum(String select, String partCode, List<String> cwCodes, String condition, Object... values) {
        // An empty list returns 0 before any SQL is built, because in () is not valid MySQL.
        if (cwCodes.isEmpty())
            return 0;
        // Transfer sums are recognised by the table name in the select. They prefix the body
        // columns with b. and filter on the head's TarWHCode_.
        boolean transfer = select.contains("TranB3H");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add(select);
        // One placeholder per warehouse. The parameters follow the order of the placeholders:
        // company, product, warehouses, then the caller's values.
        ds.add(String.format("where %sCorpNo_=? and %sPartCode_=? and %s in (%s) and %s", transfer ? "b." : "",
                transfer ? "b." : "", transfer ? "h.TarWHCode_" : "CWCode_",
                String.join(",", java.util.Collections.nCopies(cwCodes.size(), "?")), condition));
        java.util.List<Object> params = new java.util.ArrayList<>(List.of(getCorpNo(), partCode));
        params.addAll(cwCodes);
        params.addAll(List.of(values));
        ds.sql().addParams(params);
        // ifnull(sum(...)) always yields one row, so v can be read directly.
        return ds.open().getDouble("v");
    }

    /** Every product with its SKUs at the sites (its codes and bar codes). */
    public boolean findAllSkuProduct() {
        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", getCorpNo());
        filterParts(f, dataIn().head());
        f.add("select p.Code_ as PartCode_,p.Desc_,p.Spec_,p.Brand_,p.Barcode_,p.IDCode_,p.BoxCode_,p.OldCode_ from %s p",
                "PartInfo");
        f.setOrderText("order by p.Code_");
        dataOut().appendDataSet(f.open());
        return true;
    }

    /** A draft transfer (AH) of the products (PartCode_, Num_) from SrcWHCode_ by the way TarWHCode_ to EndWHCode_. */
    public boolean createAH() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // A draft needs distinct source and target warehouses.
        DataValidateException.stopRun("请选择调出仓别！", !headIn.hasValue("SrcWHCode_"));
        DataValidateException.stopRun("请选择调入仓别！", !headIn.hasValue("TarWHCode_"));
        DataValidateException.stopRun("调出仓别与调入仓别不能相同！",
                headIn.getString("SrcWHCode_").equals(headIn.getString("TarWHCode_")));
        try (Transaction tx = new Transaction(this)) {
            // The number is taken inside the transaction, together with the rows that use it.
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.AH);
            int it = 0;
            MysqlQuery body = open("TranB3B", tbNo);
            for (DataRow item : dataIn().records()) {
                // Lines of 0 or less are skipped, and It_ counts only the kept lines: quantities
                // 5, 0 and 3 give It_ 1 and 2.
                if (item.getDouble("Num_") <= 0)
                    continue;
                // part throws when the code is unknown, which stops the whole document.
                DataRow part = part("p.Code_=?", item.getString("PartCode_"));
                body.append();
                body.setValue("CorpNo_", getCorpNo());
                body.setValue("TBNo_", tbNo);
                body.setValue("It_", ++it);
                body.setValue("PartCode_", part.getString("Code_"));
                body.setValue("Desc_", part.getString("Desc_"));
                body.setValue("Spec_", part.getString("Spec_"));
                body.setValue("Unit_", part.getString("Unit_"));
                body.setValue("Num_", item.getDouble("Num_"));
                body.setValue("SrcCWCode_", headIn.getString("SrcWHCode_"));
                body.setValue("TarCWCode_", headIn.getString("TarWHCode_"));
                body.setValue("Final_", false);
                body.post();
            }
            // With no kept line, the run stops before the head is written or the transaction
            // committed.
            DataValidateException.stopRun("没有需要调拨的商品！", it == 0);
            MysqlQuery head = open("TranB3H", tbNo);
            head.append();
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("TB_", TBType.AH.name());
            head.setValue("TBNo_", tbNo);
            head.setValue("TBDate_", new FastDate());
            head.setValue("SrcWHCode_", headIn.getString("SrcWHCode_"));
            head.setValue("TarWHCode_", headIn.getString("TarWHCode_"));
            head.setValue("EndWHCode_", headIn.getString("EndWHCode_"));
            // A Status_ of 0 with Final_ false is what PackingStockData.draftTransfers counts as a
            // draft.
            head.setValue("Status_", 0);
            head.setValue("Final_", false);
            head.setValue("AppUser_", getUserCode());
            head.setValue("AppDate_", new Datetime());
            head.setValue("UpdateUser_", getUserCode());
            head.setValue("UpdateDate_", new Datetime());
            head.post();
            tx.commit();
            dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    /** A draft purchase (DA) from SupCode_ of the product names (Desc_, Num_): each of the first product of that name. */
    public boolean createDA() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataValidateException.stopRun("请选择供应商！", !headIn.hasValue("SupCode_"));
        try (Transaction tx = new Transaction(this)) {
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.DA);
            int it = 0;
            double total = 0;
            MysqlQuery body = open("PurB", tbNo);
            for (DataRow item : dataIn().records()) {
                if (item.getDouble("Num_") <= 0)
                    continue;
                // The name picks the product with the lowest code of that name.
                DataRow part = part("p.Desc_=?", item.getString("Desc_"));
                // Each line's amount is the purchase price times the quantity. The head's
                // TOriAmount_ is the sum of the rounded line amounts.
                double amount = Utils.roundTo(part.getDouble("InUP_") * item.getDouble("Num_"), -2);
                total += amount;
                body.append();
                body.setValue("CorpNo_", getCorpNo());
                body.setValue("TBNo_", tbNo);
                body.setValue("It_", ++it);
                body.setValue("PartCode_", part.getString("Code_"));
                body.setValue("Desc_", part.getString("Desc_"));
                body.setValue("Spec_", part.getString("Spec_"));
                body.setValue("Unit_", part.getString("Unit_"));
                body.setValue("Num_", item.getDouble("Num_"));
                body.setValue("OriUP_", part.getDouble("InUP_"));
                body.setValue("OriAmount_", amount);
                body.setValue("Final_", false);
                body.post();
            }
            DataValidateException.stopRun("没有需要采购的商品！", it == 0);
            MysqlQuery head = open("PurH", tbNo);
            head.append();
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("TB_", TBType.DA.name());
            head.setValue("TBNo_", tbNo);
            head.setValue("TBDate_", new FastDate());
            head.setValue("SupCode_", headIn.getString("SupCode_"));
            head.setValue("TOriAmount_", total);
            head.setValue("Status_", 0);
            head.setValue("AppUser_", getUserCode());
            head.setValue("AppDate_", new Datetime());
            head.setValue("UpdateUser_", getUserCode());
            head.setValue("UpdateDate_", new Datetime());
            head.post();
            tx.commit();
            dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    /**
     * Callers pass fixed condition text and the value goes as a parameter. One row, ordered by
     * code, gives the lowest code that matches.
     */
    private DataRow part(String condition, String value) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select p.Code_,p.Desc_,p.Spec_,p.Unit_,p.InUP_ from %s p where p.CorpNo_=? and " + condition
                + " order by p.Code_", "PartInfo");
        ds.sql().addParams(List.of(getCorpNo(), value));
        ds.setMaximum(1);
        ds.open();
        DataValidateException.stopRun(String.format("商品 %s 不存在！", value), ds.eof());
        return ds.current();
    }

    /**
     * Opens the rows already held under tbNo; for a freshly made number the callers append new
     * rows to it.
     */
    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        return (MysqlQuery) ds.open();
    }

}
