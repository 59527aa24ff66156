/*
 * Lists stock-document lines for a span of days as in and out rows. The constructor binds to an
 * owner service, so it reads the owner's input head and writes the owner's output, and it decides
 * once whether in and out prices may be shown. execute checks the dates, then walks the fixed list
 * of Source descriptions from sources(). For each kind whose chk flag allows it, query turns the
 * Source into one select, and output turns each fetched line into a row that carries its quantity
 * on the in side or the out side. All rows are then merged, sorted and copied out up to
 * MaxRecord_.
 */
package site.obvoro.common.stock.services;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.pdm.PdmTools;

/**
 * The lines of the stock documents (进出库明细) in a span of days, one row per line and direction:
 * what came in (Num_, OriAmount_) or went out (OutNum_, OutAmount_) of a warehouse (CWCode_), with
 * the document's object (SupCode_, ShortName_: supplier, customer or department) and salesman. A
 * transfer (AH) gives a row out of its source and one into its target; a count (AE) and an assembly
 * (AL) line go in or out by their sign or type. Works on the owner's dataIn and dataOut.
 */
public class SearchTranDetail extends CustomService {
    /**
     * The owner's input head, read once here; every filter in query and the flag test in isChecked
     * read it.
     */
    private final DataRow headIn;
    /**
     * Set once per run from ReportOptions. When an option equals upHide, output leaves OriUP_, the
     * amount of that direction and SpareAmount_ null.
     */
    private final boolean showInUP;
    private final boolean showOutUP;

    /** A kind of document as read here: its tables, direction and the fields of its head. */
    private static class Source {
        /**
         * The type matched against h.TB_ and the suffix of the chk flag. AE, AH and AL each appear
         * twice, once per direction, so one flag such as chkAE selects both of them.
         */
        final String tb;
        final String tableH;
        final String tableB;
        /**
         * Decides whether output fills Num_ and OriAmount_, or OutNum_ and OutAmount_.
         */
        final boolean in;
        /**
         * An extra condition on the line, or null for none. It splits AE lines by sign and AL
         * lines by Type_.
         */
        String condition;
        /**
         * The expression read as CWCode_, which the head's CWCode_ filter also uses. It can be a
         * head column, as for AH and AL.
         */
        String cwField = "b.CWCode_";
        /**
         * The quantity expression. For the AE loss it is negated, so a line of -4 shows as 4 in
         * OutNum_.
         */
        String numExpr = "b.Num_";
        String objField;
        String objTable;
        String objName = "ShortName_";
        String salesField = "h.SalesCode_";
        /**
         * When price or spare is false, query selects a constant 0 in its place. When currency is
         * false, the Currency_ filter is not applied.
         */
        boolean price = true;
        boolean spare = true;
        boolean currency = true;

        Source(String tb, String tableH, String tableB, boolean in) {
            this.tb = tb;
            this.tableH = tableH;
            this.tableB = tableB;
            this.in = in;
        }

        /**
         * Sets the head column that holds the object, the table joined as o, and the name column
         * that query reads as ShortName_. It returns this so the sources() entries can chain it.
         */
        Source object(String field, String table, String name) {
            this.objField = field;
            this.objTable = table;
            this.objName = name;
            return this;
        }

        Source supplier() {
            return object("h.SupCode_", "supinfo", "ShortName_");
        }

        Source customer() {
            return object("h.CusCode_", "cusinfo", "ShortName_");
        }

        /**
         * Departments name themselves by Name_, which still reaches the output as ShortName_.
         */
        Source dept() {
            return object("h.DeptCode_", "Dept", "Name_");
        }
    }

    public SearchTranDetail(CustomService owner) {
        super.init(owner, true);
        // Cached once, so the owner's head must be filled before this service is built.
        this.headIn = dataIn().head();
        ReportOptions options = new ReportOptions(this);
        this.showInUP = options.getShowInUP() != TUserUPControl.upHide;
        this.showOutUP = options.getShowOutUP() != TUserUPControl.upHide;
    }

    public boolean execute() throws DataValidateException {
        // stopRun throws with the message when its condition is true, so execute stops at the
        // first failed check.
        DataValidateException.stopRun("日期范围不允许为空！", !headIn.hasValue("TBDate_From") || !headIn.hasValue("TBDate_To"));
        FastDate dateFrom = headIn.getFastDate("TBDate_From");
        FastDate dateTo = headIn.getFastDate("TBDate_To");
        DataValidateException.stopRun("起始时间大于截止日期，请确认", dateFrom.compareTo(dateTo) > 0);
        // without a product search, one year at most
        DataValidateException.stopRun("时间查询范围不允许超过1年",
                !headIn.hasValue("SearchText_") && dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);

        // -1 means no limit. The limit is applied to each query and again after the merge. With
        // MaxRecord_ 100 and three kinds, up to 300 rows are fetched and the first 100 in sorted
        // order are kept.
        int maximum = headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : -1;
        List<DataRow> rows = new ArrayList<>();
        for (Source source : sources()) {
            // Kinds that are not selected cost no query.
            if (!isChecked(source.tb))
                continue;
            BuildQuery f = query(source, dateFrom, dateTo);
            f.setMaximum(maximum);
            for (DataRow row : f.open().records())
                rows.add(output(source, row));
        }
        // Sorts by date text, then document number, then line number, which restores one order
        // across all the kinds. The sort is stable, so an AH line's out row, read first because
        // sources() lists direction false first, stays before its in row.
        rows.sort((a, b) -> {
            int result = a.getString("TBDate_").compareTo(b.getString("TBDate_"));
            if (result == 0)
                result = a.getString("TBNo_").compareTo(b.getString("TBNo_"));
            return result != 0 ? result : Integer.compare(a.getInt("It_"), b.getInt("It_"));
        });
        DataSet dataOut = dataOut();
        for (DataRow row : rows) {
            // Stops when the output reaches the maximum, whatever it already held.
            if (maximum > -1 && dataOut.size() >= maximum)
                break;
            dataOut.append().current().copyValues(row);
        }
        // Leaves the output cursor on its first row for the caller.
        dataOut.first();
        return true;
    }

    /** The kinds asked for by their flags (chkAB, ...); all when none is given. */
    private boolean isChecked(String tb) {
        // If any chk key is present, only kinds whose flag is true are read. A head with just
        // chkAB true reads purchase receipts alone, while a head with no chk key reads every kind.
        boolean any = headIn.items().keySet().stream().anyMatch(key -> key.startsWith("chk"));
        return !any || headIn.getBoolean("chk" + tb);
    }

    private static List<Source> sources() {
        List<Source> items = new ArrayList<>();
        // AB and BG share the same tables and differ only by TB_ and direction.
        items.add(new Source("AB", "TranA2H", "TranA2B", true).supplier());
        items.add(new Source("BG", "TranA2H", "TranA2B", false).supplier());
        items.add(new Source("BC", "TranB1H", "TranB1B", false).customer());
        items.add(new Source("BE", "TranB2H", "TranB2B", false).customer());
        items.add(new Source("AG", "TranB2H", "TranB2B", true).customer());
        items.add(new Source("AI", "TranB2H", "TranB2B", true).customer());
        // These kinds are all recorded against a department in the TranC2 tables, in for the first
        // group and out for the second.
        for (String tb : new String[] { "AD", "AO", "AM" })
            items.add(new Source(tb, "TranC2H", "TranC2B", true).dept());
        for (String tb : new String[] { "BA", "BO", "BI", "BR" })
            items.add(new Source(tb, "TranC2H", "TranC2B", false).dept());
        // a count's line is the gain (above 0) or the loss
        Source aeIn = new Source("AE", "TranC2H", "TranC2B", true).dept();
        aeIn.condition = "b.Num_>0";
        items.add(aeIn);
        Source aeOut = new Source("AE", "TranC2H", "TranC2B", false).dept();
        aeOut.condition = "b.Num_<0";
        aeOut.numExpr = "-b.Num_";
        items.add(aeOut);
        // a transfer moves its lines out of the source and into the target; it has no salesman, so
        // the one who made it stands for one, and no prices
        for (boolean in : new boolean[] { false, true }) {
            // Both AH rows come from the same line; only the warehouse expression differs.
            Source ah = new Source("AH", "TranB3H", "TranB3B", in).dept();
            ah.cwField = in ? "h.TarWHCode_" : "h.SrcWHCode_";
            ah.salesField = "h.AppUser_";
            ah.price = false;
            ah.spare = false;
            ah.currency = false;
            items.add(ah);
        }
        // an assembly takes its lines of Type_ 0 out of WHCode0_ and puts those of Type_ 1 in WHCode1_
        for (boolean in : new boolean[] { false, true }) {
            Source al = new Source("AL", "TranD2H", "TranD2B", in).dept();
            // Type_ 1 lines are read as in rows at WHCode1_, and Type_ 0 lines as out rows at
            // WHCode0_.
            al.condition = in ? "b.Type_=1" : "b.Type_=0";
            al.cwField = in ? "h.WHCode1_" : "h.WHCode0_";
            al.spare = false;
            al.currency = false;
            items.add(al);
        }
        return items;
    }

    /**
     * One select per Source. Its columns are aliased to the same names for every kind, so output,
     * the sort and the output dataset treat all kinds alike.
     */
    private BuildQuery query(Source source, FastDate dateFrom, FastDate dateTo) {
        BuildQuery f = new BuildQuery(this);
        f.add("select h.TB_,h.TBNo_,h.TBDate_,h.UpdateDate_,b.It_,b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.PartType_,");
        // The constants keep the column set the same when a kind has no spare quantity or price.
        f.add("%s as CWCode_,%s as Num_,%s as SpareNum_,%s as OriUP_,", source.cwField, source.numExpr,
                source.spare ? "b.SpareNum_" : "0", source.price ? "b.OriUP_" : "0");
        f.add("%s as SupCode_,o.%s as ShortName_,%s as SalesCode_,b.Remark_ as RemarkB", source.objField,
                source.objName, source.salesField);
        f.add("from %s h", source.tableH);
        f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", source.tableB);
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // A left join keeps lines whose object code matches nothing; their ShortName_ is then
        // null.
        f.add("left join %s o on o.CorpNo_=h.CorpNo_ and o.Code_=%s", source.objTable, source.objField);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", source.tb);
        f.byBetween("h.TBDate_", dateFrom, dateTo);
        if (source.condition != null)
            f.byParam(source.condition);
        // Only the text true or false filters by confirmation; any other value of Final_ keeps
        // both.
        if ("true".equals(headIn.getString("Final_")))
            f.byField("h.Final_", true);
        else if ("false".equals(headIn.getString("Final_")))
            f.byField("h.Final_", false);
        // When history is hidden, HideHistory fills days, and lines dated more than that many days
        // before today are dropped.
        Variant days = new Variant();
        if (HideHistory.isHideHistoryData(this, days))
            f.byParam("h.TBDate_>=?", new FastDate().inc(Datetime.DateType.Day, -days.getInt()).toFastDate());
        // The filter uses the kind's salesman column, so for AH it matches the user who made the
        // transfer.
        if (headIn.hasValue("SalesCode_"))
            f.byField(source.salesField, headIn.getString("SalesCode_"));
        if (headIn.hasValue("CWCode_"))
            f.byField(source.cwField, headIn.getString("CWCode_"));
        // Kinds with currency false skip this filter.
        if (source.currency && headIn.hasValue("Currency_"))
            f.byField("h.Currency_", headIn.getString("Currency_"));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" })
            if (headIn.hasValue(field))
                f.byField("pi." + field, headIn.getString(field));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "pi.Code_", "pi.Desc_", "pi.Spec_" }, headIn.getString("SearchText_"));
        if (headIn.hasValue("Desc_"))
            f.byLink(new String[] { "pi.Desc_" }, headIn.getString("Desc_"));
        if (headIn.hasValue("Spec_"))
            f.byLink(new String[] { "pi.Spec_" }, headIn.getString("Spec_"));
        // Matches against either the object's code or its name.
        if (headIn.hasValue("SearchText2_"))
            f.byLink(new String[] { source.objField, "o." + source.objName }, headIn.getString("SearchText2_"));
        // With user accreditation on, a product is kept only when its ObjType_ begins with one of
        // the user's ObjCode_ values; for example ObjCode_ 1003 admits ObjType_ 100301.
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam("exists(select * from UserAccredit ua where ua.CorpNo_=pi.CorpNo_ and ua.UserCode_=?"
                    + " and left(pi.ObjType_,length(ua.ObjCode_))=ua.ObjCode_)", getUserCode());
        }
        // Sets the order within one kind; the setMaximum cut in execute is taken in this order.
        f.setOrderText("order by h.TBDate_,h.TBNo_,b.It_");
        return f;
    }

    /** The row of a line: its quantity and amount on the side of its direction. */
    private DataRow output(Source source, DataRow row) {
        // These three values are read from the columns aliased in query.
        double num = row.getDouble("Num_");
        double spareNum = row.getDouble("SpareNum_");
        double up = row.getDouble("OriUP_");
        boolean showUP = source.in ? showInUP : showOutUP;
        // The amount leaves out the spare quantity: 10 received with 2 spare at 3.456 gives 8 ×
        // 3.456 = 27.648 before rounding.
        Double amount = showUP ? Utils.roundTo((num - spareNum) * up, -2) : null;
        DataRow result = new DataRow().copyValues(row);
        // Each row carries its quantity on one side only and 0 on the other, so summing a column
        // gives the total for that direction.
        result.setValue("Num_", source.in ? num : 0);
        result.setValue("OriAmount_", source.in ? amount : Double.valueOf(0));
        result.setValue("OutNum_", source.in ? 0 : num);
        result.setValue("OutAmount_", source.in ? Double.valueOf(0) : amount);
        result.setValue("OriUP_", showUP ? up : null);
        result.setValue("SpareAmount_", showUP ? Utils.roundTo(spareNum * up, -2) : null);
        // The salesman code, or for AH the user who made it, is turned into a name through
        // UserList.
        result.setValue("SalesName_", UserList.getName(row.getString("SalesCode_")));
        return result;
    }

}
