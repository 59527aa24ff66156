/*
 * Builds a stock movement summary: for each part, or each part and storage location when the
 * location switch is on, it collects opening stock and the in, out, return, adjustment and
 * transfer quantities with their amounts over a date range, then derives ending stock and valued
 * opening and ending amounts. The constructor validates the range and preloads historical unit
 * costs into map. execute() then runs the get* loaders in a fixed order, each merging one grouped
 * query into the shared cdsTotal keyed by PartCode_ (plus CWCode_ in location mode). Finally it
 * copies cdsTotal into dataOut, computes Stock_, sorts and appends a total row.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.SegmentQuery;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.admin.options.corp.EnableStockCostCWCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.TBNotSupportException;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.trade.entity.StockCostTotalEntity;

@LastModified(name = "李华", date = "2023-12-18")
public class SearchTranTotal extends CustomService {
    // 单价显示控制
    private final boolean showInUP, showOutUP;
    /**
     * Requested report range taken from TBDate_From and TBDate_To; the constructor guarantees
     * dateFm is not after dateTo and not before initDate, and every movement loader builds its
     * date condition from these values.
     */
    private final Datetime dateFm, dateTo;
    // 期初年月
    private final Datetime initDate;
    /**
     * Opening year-month string; getStockNum compares it with the start year-month using
     * String.compareTo, so both must share the same fixed-width format for that order to be right.
     */
    private final String initYM;
    /**
     * Head row of the request; every filter (dates, SearchText_, PartCode_, Desc_, Spec_, Brand_,
     * Class1_ to Class3_, CWCode_, OnlyTran, Sort) is read from here.
     */
    private final DataRow headIn;
    /**
     * Result rows, filled only in execute(), which appends rows copied from cdsTotal and then one
     * total row.
     */
    private final DataSet dataOut;
    /**
     * Working accumulator shared by all loaders: each loader locates the row for a part (and
     * location when isCW) and adds to its columns, or appends a new row. Because locate and append
     * move the cursor, the setValue calls that follow write to that located or appended row.
     */
    private final DataSet cdsTotal = new DataSet();
    /**
     * When true, each movement loader adds an exists clause on UserAccredit so only parts the
     * current user is accredited for are counted.
     */
    private final boolean enableUserAccredit;
    private SegmentQuery segmentQuery;
    /**
     * Historical unit costs keyed by a year-month string followed by the part code; each value is
     * a small row carrying init_inup_ and inup_. Stays empty when searchCostUP skips the lookup.
     */
    private Map<String, DataRow> map = new HashMap<>();

    // 库位开关
    private final boolean isCW;

    /**
     * Validates the request and prepares shared state; a failed check throws DataValidateException
     * through stopRun, so no report is built. The head row must be read before the range checks,
     * and initDate must be set before it is compared with dateFm.
     */
    public SearchTranTotal(CustomService owner) throws ParseException, WorkingException, DataValidateException {
        // Called before any dataIn(), option or company lookup below.
        super.init(owner, true);
        ReportOptions app = new ReportOptions(this);
        // A price counts as shown unless its control setting equals upHide; the two flags later
        // blank purchase-side and sale-side amount columns separately.
        showInUP = app.getShowInUP() != TUserUPControl.upHide;
        showOutUP = app.getShowOutUP() != TUserUPControl.upHide;
        this.headIn = this.dataIn().head();
        // 如果没有录入查询条件，那么查询范围必须在1年之内
        String searchText = headIn.getString("SearchText_");
        // A free-text search narrows the rows, so the one-year cap applies only when SearchText_
        // is empty.
        if (Utils.isEmpty(searchText)) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            // 时间查询范围是否超过1年
            boolean moreThan1Y = dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365;
            DataValidateException.stopRun("时间查询范围不允许超过1年", moreThan1Y);
        }

        this.segmentQuery = new SegmentQuery(this);
        // Registers the date fields with the segment query; execute() later asks it whether this
        // is the first pass before loading opening stock.
        segmentQuery.enable("TBDate_From", "TBDate_To");

        // Opening year-month of the accounts; initDate is the same month as a date and is the
        // earliest start date allowed.
        initYM = AccInitYearMonth.getYearMonth(this);
        initDate = new Datetime(this.initYM);
        dateFm = headIn.getFastDate("TBDate_From");
        dateTo = headIn.getFastDate("TBDate_To");
        // Two order checks: a start after the end stops the run, and so does a start earlier than
        // the opening date, whose message shows initDate as yyyy-MM-dd.
        DataValidateException.stopRun("起始时间大于截止日期，请确认", dateFm.compareTo(dateTo) > 0);
        DataValidateException.stopRun(String.format("起始日期小于期初年月，请将起始日期设置大于等于期初年月：%s",
                        this.initDate.format("yyyy-MM-dd")),
                dateFm.compareTo(this.initDate) < 0);
        // Location switch: when true, rows are kept per part and CWCode_ and every locate uses
        // both keys; when false, all locations of a part collapse into one row.
        isCW = headIn.getBoolean("isCWCode");
        this.dataOut = this.dataOut();

        // 仓管权限管理
        this.enableUserAccredit = PdmTools.enableUserAccredit(this);

        // 查询历史成本
        String startYM = this.headIn.getFastDate("TBDate_From").getYearMonth();
        // Only the start and end months are loaded, because execute() reads init_inup_ under the
        // start month and inup_ under the end month.
        String endYM = this.headIn.getFastDate("TBDate_To").getYearMonth();
        map.putAll(searchCostUP(startYM, endYM));
    }

    /**
     * Runs the loaders, turns cdsTotal into dataOut and returns true on every path; problems
     * surface as exceptions, for example TBNotSupportException from getTranC2B on an unexpected
     * document type.
     */
    public boolean execute() throws TBNotSupportException, ParseException, WorkingException {
        // Running totals for the final row. Movement totals are summed from every cdsTotal row,
        // while TInitStock, TStock, TInitAmount and TEndAmount are summed only from rows written
        // to dataOut.
        double TNum = 0, TBGNum = 0, TOutNum = 0, TBANum = 0, TBackNum = 0, TBRNum = 0, TAENum = 0, TAHNum = 0;
        double TOriAmount = 0, TBGAmount = 0, TOutAmount = 0, TBAAmount = 0, TBackAmount = 0, TBRAmount = 0, TAEAmount = 0;
        double TALNum = 0, TALOriAmount = 0, TBorrowNum = 0, TBorrowAmount = 0, TInitStock = 0, TStock = 0;
        double TInitAmount = 0, TEndAmount = 0;
        // 获取期初 InitStock_
        if (segmentQuery.isFirstTime()) {
            // Opening stock is loaded only on the first pass so its rows enter cdsTotal once; it
            // runs before the movement loaders so they find and extend those rows instead of
            // appending new ones for the same part.
            this.getStockNum();
        }
        // Loader order decides which query creates a row and therefore which descriptive fields
        // (Brand_, Desc_, CostUP_ and so on) it keeps, since later loaders only add to numeric
        // columns. Passing AB also counts AA documents.
        this.getTranA2B(TBType.AB.name());
        this.getTranA2B(TBType.BG.name());
        this.getTranB1B();
        this.getTranB2B(TBType.AG.name());
        this.getTranB2B(TBType.AI.name());
        this.getTranB2B(TBType.BE.name());
        this.getTranB3B();
        this.getTranC2B(TBType.BR.name());
        this.getTranC2B(TBType.AE.name());
        this.getTranC2B(TBType.AD.name());
        this.getTranC2B(TBType.BA.name());
        this.getTranC2B(TBType.AM.name());
        // These three document types are loaded only when CusMenus.isOrderMenu reports the
        // matching form for this user.
        if(CusMenus.isOrderMenu(this, "FrmTranAO")){
            this.getTranC2B(TBType.AO.name());
        }
        if(CusMenus.isOrderMenu(this, "FrmTranBO")){
            this.getTranC2B(TBType.BO.name());
        }
        if(CusMenus.isOrderMenu(this, "FrmTranBI")){
            this.getTranC2B(TBType.BI.name());
        }
        this.getTranD2B();
        this.getTranHAE();

        // Same year-months used to build map in the constructor, so the keys built below line up
        // with its entries.
        String startYM = headIn.getFastDate("TBDate_From").getYearMonth();
        String endYM = headIn.getFastDate("TBDate_To").getYearMonth();
        // Walks every accumulated row once, adding it to the totals and copying it to dataOut.
        cdsTotal.first();
        while (cdsTotal.fetch()) {
            TNum += cdsTotal.getDouble("Num_");
            TBGNum += cdsTotal.getDouble("BGNum_");
            TOutNum += cdsTotal.getDouble("OutNum_");
            TBANum += cdsTotal.getDouble("BANum_");
            TBackNum += cdsTotal.getDouble("BackNum_");
            TBRNum += cdsTotal.getDouble("BRNum_");
            TAENum += cdsTotal.getDouble("AENum_");
            TAHNum += cdsTotal.getDouble("AHNum_");
            TALNum += cdsTotal.getDouble("ALNum_");
            TOriAmount += cdsTotal.getDouble("OriAmount_");
            TBGAmount += cdsTotal.getDouble("BGAmount_");
            TOutAmount += cdsTotal.getDouble("OutAmount_");
            TBAAmount += cdsTotal.getDouble("BAAmount_");
            TBackAmount += cdsTotal.getDouble("BackAmount_");
            TBRAmount += cdsTotal.getDouble("BRAmount_");
            TAEAmount += cdsTotal.getDouble("AEAmount_");
            TALOriAmount += cdsTotal.getDouble("ALOriAmount_");
            TBorrowNum += cdsTotal.getDouble("BorrowNum_");
            TBorrowAmount += cdsTotal.getDouble("BorrowAmount_");

            // Clearing CostUP_ here also means a part with no historical cost entry gets zero
            // opening and ending amounts below, since those fall back to CostUP_.
            if (!showInUP) {
                // 隐藏成本，但计算成本
                cdsTotal.setValue("CostUP_", 0);
            }
            // With OnlyTran set, a row is written only when opening stock or any movement quantity
            // is nonzero; amount columns are not checked.
            if (headIn.hasValue("OnlyTran")) {
                if (cdsTotal.getDouble("Num_") != 0
                        || cdsTotal.getDouble("BGNum_") != 0
                        || cdsTotal.getDouble("OutNum_") != 0
                        || cdsTotal.getDouble("BANum_") != 0
                        || cdsTotal.getDouble("BackNum_") != 0
                        || cdsTotal.getDouble("BRNum_") != 0
                        || cdsTotal.getDouble("AENum_") != 0
                        || cdsTotal.getDouble("AHNum_") != 0
                        || cdsTotal.getDouble("ALNum_") != 0
                        || cdsTotal.getDouble("BorrowNum_") != 0
                        || cdsTotal.getDouble("InitStock_") != 0) {
                    // copyValues takes every column of the accumulated row, descriptive fields
                    // included, before Stock_ and the amounts are added.
                    this.dataOut.append().current().copyValues(cdsTotal.current());
                    // Ending stock = opening + inbound (Num_, BackNum_, AENum_, AHNum_, ALNum_) -
                    // outbound (BGNum_, OutNum_, BANum_, BRNum_). For example InitStock_ 10, Num_
                    // 5, OutNum_ 3 and BRNum_ 1 give 11. BorrowNum_ is totalled but not part of
                    // the formula.
                    dataOut.setValue("Stock_", Utils.roundTo(
                            cdsTotal.getDouble("InitStock_")
                                    + cdsTotal.getDouble("Num_")
                                    - cdsTotal.getDouble("BGNum_")
                                    - cdsTotal.getDouble("OutNum_")
                                    - cdsTotal.getDouble("BANum_")
                                    + cdsTotal.getDouble("BackNum_")
                                    - cdsTotal.getDouble("BRNum_")
                                            + cdsTotal.getDouble("AENum_")
                                            + cdsTotal.getDouble("AHNum_")
                                            + cdsTotal.getDouble("ALNum_"),
                            -4));
                    TInitStock += dataOut.getDouble("InitStock_");
                    TStock += dataOut.getDouble("Stock_");

                    // 期初金额、结存金额
                    String initKey = startYM + dataOut.getString("PartCode_");
                    // Keys are the year-month followed by PartCode_, the same form searchCostUP
                    // builds from ym_ and part_code_; CWCode_ is not in the key, so in location
                    // mode all locations of a part share one unit cost.
                    String endKey = endYM + dataOut.getString("PartCode_");
                    double initCostUP = map.containsKey(initKey) ? map.get(initKey).getDouble("init_inup_") : dataOut.getDouble("CostUP_");
                    double endCostUP = map.containsKey(endKey) ? map.get(endKey).getDouble("inup_") : dataOut.getDouble("CostUP_");
                    // Opening amount uses the start month's init_inup_ and ending amount the end
                    // month's inup_, each falling back to the row's CostUP_ when map has no entry;
                    // for example 11 units at inup_ 2.5 give EndAmount_ 27.5.
                    dataOut.setValue("InitAmount_", dataOut.getDouble("InitStock_") * initCostUP);
                    dataOut.setValue("EndAmount_", dataOut.getDouble("Stock_") * endCostUP);
                    TInitAmount += dataOut.getDouble("InitAmount_");
                    TEndAmount += dataOut.getDouble("EndAmount_");
                }
            } else {
                // Same per-row work as the OnlyTran branch, applied to every row without the
                // nonzero test.
                this.dataOut.append().current().copyValues(cdsTotal.current());
                dataOut.setValue("Stock_", Utils.roundTo(
                        cdsTotal.getDouble("InitStock_")
                                + cdsTotal.getDouble("Num_")
                                - cdsTotal.getDouble("BGNum_")
                                - cdsTotal.getDouble("OutNum_")
                                - cdsTotal.getDouble("BANum_")
                                + cdsTotal.getDouble("BackNum_")
                                - cdsTotal.getDouble("BRNum_")
                                + cdsTotal.getDouble("AENum_")
                                + cdsTotal.getDouble("AHNum_")
                                + cdsTotal.getDouble("ALNum_"),
                        -4));
                TInitStock += dataOut.getDouble("InitStock_");
                TStock += dataOut.getDouble("Stock_");

                // 期初金额、结存金额
                String initKey = startYM + dataOut.getString("PartCode_");
                String endKey = endYM + dataOut.getString("PartCode_");
                double initCostUP = map.containsKey(initKey) ? map.get(initKey).getDouble("init_inup_") : dataOut.getDouble("CostUP_");
                double endCostUP = map.containsKey(endKey) ? map.get(endKey).getDouble("inup_") : dataOut.getDouble("CostUP_");
                dataOut.setValue("InitAmount_", dataOut.getDouble("InitStock_") * initCostUP);
                dataOut.setValue("EndAmount_", dataOut.getDouble("Stock_") * endCostUP);
                TInitAmount += dataOut.getDouble("InitAmount_");
                TEndAmount += dataOut.getDouble("EndAmount_");
            }

            // Guards the case where OnlyTran has skipped every row so far and dataOut has none.
            // localKey is PartCode_ followed by CWCode_ in location mode, so P001 and W1 give
            // P001W1, and just PartCode_ otherwise.
            if (!dataOut.eof()) {
                // 按库位开关重新拼装localKey
                dataOut.setValue("localKey", this.isCW ? dataOut.getString("PartCode_") + dataOut.getString("CWCode_") : dataOut.getString("PartCode_"));
            }

        }

        // 是否要重新排序
        if (this.headIn.hasValue("Sort")) {
            // Sort is a fixed keyword: ClassDescSpec sorts ascending by class, description and
            // spec, the others descending by one quantity, and an unknown keyword leaves the order
            // as built.
            if ("ClassDescSpec".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"Class1_", "Class2_", "Class3_", "Desc_", "Spec_"});
            } else if ("InitStock".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"InitStock_ DESC"});
            } else if ("EndStock".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"Stock_ DESC"});
            } else if ("InNum".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"Num_ DESC"});
            } else if ("OutNum".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"OutNum_ DESC"});
            } else if ("BANum".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"BANum_ DESC"});
            } else if ("BGNum".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"BGNum_ DESC"});
            } else if ("BackNum".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"BackNum_ DESC"});
            } else if ("ALNum".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"ALNum_ DESC"});
            } else if ("BRNum".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"BRNum_ DESC"});
            } else if ("AENum".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"AENum_ DESC"});
            } else if ("AHNum".equals(this.headIn.getString("Sort"))) {
                this.dataOut.setSort(new String[]{"AHNum_ DESC"});
            }
        }
        // 合计
        this.dataOut.first();
        // The total row is added only when dataOut has at least one row, with the label in
        // PartCode_. Stock and opening/ending amount totals are always filled, while purchase-side
        // and sale-side amount totals become null when the matching price is hidden.
        if(!dataOut.eof()) {
            this.dataOut.append();
            this.dataOut.setValue("PartCode_", "总计：");
            this.dataOut.setValue("InitStock_", TInitStock);
            this.dataOut.setValue("Stock_", TStock);
            this.dataOut.setValue("InitAmount_", TInitAmount);
            this.dataOut.setValue("EndAmount_", TEndAmount);
            this.dataOut.setValue("Num_", TNum);
            this.dataOut.setValue("BGNum_", TBGNum);
            this.dataOut.setValue("OutNum_", TOutNum);
            this.dataOut.setValue("BANum_", TBANum);
            this.dataOut.setValue("BackNum_", TBackNum);
            this.dataOut.setValue("BRNum_", TBRNum);
            this.dataOut.setValue("AENum_", TAENum);
            this.dataOut.setValue("AHNum_", TAHNum);
            this.dataOut.setValue("ALNum_", TALNum);
            this.dataOut.setValue("BorrowNum_", TBorrowNum);
            if (!showInUP) {
                this.dataOut.setValue("OriAmount_", null);
                this.dataOut.setValue("BGAmount_", null);
                this.dataOut.setValue("ALOriAmount_", null);
                this.dataOut.setValue("BorrowAmount_", null);
            } else {
                this.dataOut.setValue("OriAmount_", TOriAmount);
                this.dataOut.setValue("BGAmount_", TBGAmount);
                this.dataOut.setValue("ALOriAmount_", TALOriAmount);
                this.dataOut.setValue("BorrowAmount_", TBorrowAmount);
            }

            if (!showOutUP) {
                this.dataOut.setValue("OutAmount_", null);
                this.dataOut.setValue("BAAmount_", null);
                this.dataOut.setValue("BackAmount_", null);
                this.dataOut.setValue("BRAmount_", null);
                this.dataOut.setValue("AEAmount_", null);
            } else {
                this.dataOut.setValue("OutAmount_", TOutAmount);
                this.dataOut.setValue("BAAmount_", TBAAmount);
                this.dataOut.setValue("BackAmount_", TBackAmount);
                this.dataOut.setValue("BRAmount_", TBRAmount);
                this.dataOut.setValue("AEAmount_", TAEAmount);
            }
        }
        this.dataOut.head().setValue("__finish__", true);
        return true;
    }

    /**
     * 查询历史成本
     *
     * @param startYM 起始年月
     * @param endYM   截止年月
     */
    private Map<String, DataRow> searchCostUP(String startYM, String endYM) {
        // When the EnableStockCostCWCode option is on, the lookup is skipped and an empty map is
        // returned, so every opening and ending amount falls back to CostUP_.
        if (EnableStockCostCWCode.isOn(this)) {
            return new HashMap<>();
        }
        // Reads StockCostTotalEntity rows whose ym_ is either month; when start and end months are
        // equal the list just repeats one value.
        EntityMany<StockCostTotalEntity> entity = EntityMany.open(this, StockCostTotalEntity.class, (Consumer<SqlWhere>) where -> {
            where.in("ym_", Arrays.asList(startYM, endYM));
        });
        // Key is ym_ followed by part_code_. Collectors.toMap throws IllegalStateException if two
        // rows produce the same key, so the stored data must hold at most one row per month and
        // part for this query.
        return entity.stream().collect(Collectors.toMap(m1 -> m1.getYm_() + m1.getPart_code_(),
                m2 -> DataRow.of("init_inup_", m2.getInit_inup_(), "inup_", m2.getInup_())
        ));
    }

    /**
     * Appends opening stock rows to cdsTotal: InitStock_ from StockNum for the start month, plus
     * the net movement from the first of that month up to the day before dateFm taken from
     * getPartInit. A start on the 15th adds movements from the 1st to the 14th; a start on the 1st
     * gives an end date in the previous month, so nothing is added.
     */
    private void getStockNum() throws ParseException {
        String startYM = dateFm.getYearMonth();
        String cwCode = "";
        Datetime initDateEnd = dateFm.inc(Datetime.DateType.Day, -1);
        Datetime initDateBegin = dateFm.toMonthBof();
        // If the opening month is later than the start month, the month becomes initYM and both
        // bounds become its first day, so getPartInit covers that single day.
        if (initYM.compareTo(startYM) > 0) {
            startYM = initYM;
            initDateBegin = new Datetime(startYM).toMonthBof();
            initDateEnd = new Datetime(startYM).toMonthBof();
        }
        BuildQuery f = new BuildQuery(this);
        f.dataSet().setMaximum(-1);

        // The filters below select on the same part attributes as the movement loaders: search
        // text, description, spec, brand, classes and location.
        f.byField("sn.CorpNo_", this.getCorpNo());
        f.byField("sn.YM_", startYM);

        if (headIn.hasValue("PartCode_")) {
            f.byField("PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // byLink applies the search text to the part's code, description and spec columns.
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            // Desc_ and Spec_ become substring LIKE conditions; %% in the format yields a literal
            // %, and Utils.safeString is applied to the value before it enters the SQL text.
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            // Class2_ and Class3_ take comma-separated lists, for example "A,B" becomes the two
            // values A and B for byRange.
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }

        if (headIn.hasValue("CWCode_")) {
            cwCode = headIn.getString("CWCode_");
            f.byField("sn.CWCode_", cwCode);
        }

        f.add("select distinct pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,sn.PartCode_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.CostUP_,pi.Remark_,sn.CWCode_,");
        f.add("sum(sn.InitStock_) as InitStock_");
        f.add("from %s sn ", "StockNum");
        f.add("inner join %s pi on sn.CorpNo_=pi.CorpNo_ and sn.PartCode_=pi.Code_", "PartInfo");
        // Grouping by CWCode_ only in location mode keeps opening rows at the same granularity as
        // the locate keys of every loader; otherwise sum(InitStock_) totals all locations of a
        // part.
        f.setGroup(this.isCW ? "group by sn.PartCode_,sn.CWCode_" : "group by sn.PartCode_");
        f.setOrder("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        MysqlQuery ds = f.openReadonly();

        // True whenever the end date is not before the first of the start month, that is unless
        // dateFm falls on the first of its month.
        if (initDateEnd.compareTo(new Datetime(startYM).toMonthBof()) >= 0) {
            DataSet data = getPartInit(initDateBegin, initDateEnd);
            while (ds.fetch()) {
                // Adds the matching movement total to an opening row; StockNum rows with no
                // movement keep their stored InitStock_, and movement rows with no StockNum row
                // are not added.
                boolean local = isCW ? data.locate("PartCode_;CWCode_", ds.getString("PartCode_"), ds.getString("CWCode_")) : data.locate("PartCode_", ds.getString("PartCode_"));
                if (local) {
                    ds.setValue("InitStock_", ds.getDouble("InitStock_") + data.getDouble("InitStock_"));
                }
            }
        }

        // Opening rows become the first rows of cdsTotal, so later loaders find and extend them.
        cdsTotal.appendDataSet(ds);
    }

    /**
     * 数据来源：期初动态
     *
     * @param beginDate = 开始日期
     * @param endDate   = 结束日期
     */
    private DataSet getPartInit(Datetime beginDate, Datetime endDate) {
        // Returns one row per part (and location in location mode) with the net quantity change
        // between the two dates, counting document headers with Final_=1, summed in SQL as a union
        // of per-source subqueries.
        boolean hasCWCode = headIn.hasValue("CWCode_");
        String cwCode = Utils.safeString(headIn.getString("CWCode_"));

        //采购入库
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select PartCode_,CWCode_,");
        // Each union branch outputs PartCode_, CWCode_ and seven result columns in the same
        // positions, filling only its own column; the outer select nets them as Result1 - Result2
        // + Result3 to Result7. For example 100 received and 30 returned via BG give Result1 70,
        // and 20 issued on B1 give Result2 20, so InitStock_ is 50.
        ds.add("(sum(Result1)-sum(Result2)+sum(Result3)+sum(Result4)+sum(Result5)+sum(Result6)+sum(Result7)) as InitStock_ from (");
        ds.add("select b.PartCode_,b.CWCode_,sum(case when h.TB_='BG' then -b.Num_ else b.Num_ end) as Result1,0 as Result2,");
        ds.add("0 as Result3,0 as Result4,0 as Result5,0 as Result6,0 as Result7 from %s h", "TranA2H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranA2B");
        ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.Final_=1", this.getCorpNo(), beginDate, endDate);
        if (hasCWCode) {
            ds.add("and b.CWCode_='%s'", cwCode);
        }
        ds.add("group by b.PartCode_%s", (this.isCW ? ",b.CWCode_" : ""));
        ds.add("union all");

        //生产领料
        ds.add("select b.PartCode_,b.CWCode_,0,sum(b.Num_) as Result2,0,0,0,0,0 from %s h", "TranB1H");
        // B1 quantities are summed positive here and subtracted by the outer formula.
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1B");
        ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.Final_=1", this.getCorpNo(), beginDate, endDate);
        if (hasCWCode) {
            ds.add("and b.CWCode_='%s'", cwCode);
        }
        ds.add("group by b.PartCode_%s", (this.isCW ? ",b.CWCode_" : ""));
        ds.add("union all");

        //委外交货
        ds.add("select b.PartCode_,b.CWCode_,0,0,sum(case when h.TB_='BE' then -b.Num_ else b.Num_ end) as Result3,0,0,0,0");
        // B2 lines count as inbound except BE, which is negated, matching getTranB2B where AG and
        // AI add to stock and BE goes to OutNum_.
        ds.add("from %s h", "TranB2H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2B");
        ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.Final_=1", getCorpNo(), beginDate, endDate);
        if (hasCWCode) {
            ds.add("and b.CWCode_='%s'", cwCode);
        }
        ds.add("group by b.PartCode_%s", (this.isCW ? ",b.CWCode_" : ""));
        // Transfers change only a single location's balance, so this branch is added only with a
        // CWCode_ filter: leaving that location counts negative, arriving positive, and the row is
        // labelled with the filter code.
        if (hasCWCode) {
            ds.add("union all");
            ds.add("select b.PartCode_,'%s' as CWCode_,0,0,0,sum(case when h.SrcWHCode_='%s'", cwCode, cwCode);
            ds.add("then -b.Num_ when h.TarWHCode_='%s' then b.Num_ else 0 end) as a_Result4,0,0,0", cwCode);
            ds.add("from %s h", "TranB3H");
            ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB3B");
            ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.Final_=1", getCorpNo(), beginDate, endDate);
            ds.add("group by b.PartCode_");
        }
        ds.add("union all");

        // C2 lines are positive except BR, BA, BO and BI, which reduce stock, in line with the
        // columns those types feed in getTranC2B.
        ds.add("select b.PartCode_,b.CWCode_,0,0,0,0,sum(case when h.TB_ in('BR','BA','BO','BI') then -b.Num_ else b.Num_ end) as Result5,0,0");
        ds.add("from %s h", "TranC2H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.Final_=1", getCorpNo(), beginDate, endDate);
        if (hasCWCode) {
            ds.add("and b.CWCode_='%s'", cwCode);
        }
        ds.add("group by b.PartCode_%s", (this.isCW ? ",b.CWCode_" : ""));
        ds.add("union all");

        //库位调整
        if (hasCWCode) {
            // With a location filter, an adjustment counts negative when it leaves that location
            // on a Type_ 0 line and positive when it arrives; without one, each line is assigned
            // to its source location (Type_ 0, negative) or its target location (otherwise,
            // positive).
            ds.add("select b.PartCode_,'%s' as CWCode_,0,0,0,0,0,", cwCode);
            ds.add("sum(case when h.WHCode0_='%s' and b.Type_=0 then -b.Num_ when h.WHCOde1_='%s' then b.Num_ else 0 end) as Result6,0", cwCode, cwCode);
        } else {
            ds.add("select b.PartCode_,(case when b.Type_=0 then h.WHCode0_ else h.WHCode1_ end) as CWCode_,");
            ds.add("0,0,0,0,0,sum(case when b.Type_=0 then -b.Num_ else b.Num_ end) as Result6,0");
        }
        ds.add("from %s h", "TranD2H");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranD2B");
        ds.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s' and h.Final_=1", getCorpNo(), beginDate, endDate);
        // In location mode this branch groups by both header location codes, since its CWCode_
        // column is derived from them.
        ds.add("group by b.PartCode_%s", (this.isCW ? ",h.WHCode0_,h.WHCode1_" : ""));
        ds.add("union all");

        //TranHAE 调整
        ds.add("select PartCode_,CWCode_,0,0,0,0,0,0,sum(Num_) as Result7 from %s", "TranHAE");
        // Only TranHAE rows with no TBNo_ and Type_ 1 count, the same condition getTranHAE uses;
        // they are dated by AppDate_ rather than TBDate_.
        ds.add("where CorpNo_='%s' and AppDate_ between '%s' and '%s'", getCorpNo(), beginDate, endDate);
        if (hasCWCode) {
            ds.add("and CWCode_='%s'", cwCode);
        }
        ds.add("and TBNo_ is null and Type_=1 group by PartCode_%s", (this.isCW ? ",CWCode_" : ""));
        // Outer grouping nets all branches per part, adding CWCode_ in location mode so
        // getStockNum can locate rows by the same keys.
        ds.add(")a group by PartCode_%s", (this.isCW ? ",CWCode_" : ""));
        ds.openReadonly();

        return ds;
    }


    /**
     * 数据来源：TranHAE
     */
    private void getTranHAE() {
        // Adds TranHAE quantities (rows with no TBNo_ and Type_ 1) to AENum_, valued at the part
        // record's InUP_ instead of a document price and dated by AppDate_.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        // Date window: dateFm to dateTo when dateFm is on or after initDate, otherwise initDate to
        // dateTo when the range reaches it, and initDate to today when no start date is given.
        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.AppDate_", dateFm, headIn.getFastDate("TBDate_To"));
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.AppDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.AppDate_", initDate, new FastDate());
        }
        f.byParam("h.TBNo_ is null");
        f.byParam("h.Type_=1");

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("CWCode_")) {
            f.byField("h.CWCode_", headIn.getString("CWCode_"));
        }
        // 仓管权限管理
        if (this.enableUserAccredit) {
            // Keeps a part only if the user has an accredit entry whose ObjCode_ is a prefix of
            // the part's ObjType_; for example ObjCode_ 01 admits ObjType_ 0102 but not 0201.
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,h.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.CostUP_,");
        f.add("pi.Remark_,sum(h.Num_) as AENum_,");
        f.add("sum(h.Num_*pi.InUP_) as AEAmount_,h.CWCode_");//用入库单价
        // Parts with a negative UPControl_ are left out, as in the other movement loaders.
        f.byParam("pi.UPControl_>=0");
        f.add("from %s h", "TranHAE");
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and h.PartCode_=pi.Code_", "PartInfo");
        //前面CWCode内容，应该跟后面排序要一致
        String group = isCW ? ",h.CWCode_" : "";
        // Grouping adds CWCode_ only in location mode, matching the key used by locate below;
        // otherwise the part's locations are summed into one row.
        f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,h.PartCode_,pi.Desc_,pi.Spec_" + group);
        MysqlQuery cdsTmp = f.openReadonly();

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            String partCode = cdsTmp.getString("PartCode_");
            String cwCode = cdsTmp.getString("CWCode_");
            // Merge rule repeated in every loader: a part not yet in cdsTotal is appended only if
            // its quantity is nonzero, while an existing row always gets quantity and amount
            // added, so a zero total never creates an empty row.
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode) : cdsTotal.locate("PartCode_", partCode);
            if (!local) {
                if (cdsTmp.getDouble("AENum_") != 0) {
                    cdsTotal.append().copyRecord(cdsTmp.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                            "Desc_", "Spec_", "Unit_", "AENum_", "AEAmount_", "CostUP_", "Remark_", "CWCode_"});
                }
            } else {
                cdsTotal.setValue("AENum_", cdsTotal.getDouble("AENum_") + cdsTmp.getDouble("AENum_"));
                cdsTotal.setValue("AEAmount_", cdsTotal.getDouble("AEAmount_") + cdsTmp.getDouble("AEAmount_"));
            }

            // Clears AEAmount_ on the current cdsTotal row when sale-side prices are hidden; the
            // quantity is still accumulated.
            if (!showOutUP) {
                cdsTotal.setValue("AEAmount_", null);
            }
        }

    }

    /**
     * @param tb 单据类型
     */
    private void getTranA2B(String tb) {
        // Loads purchase-side documents from TranA2H/TranA2B: AB (with AA) into Num_ and
        // OriAmount_, and any other type, as called with BG, into BGNum_ and BGAmount_, which
        // execute subtracts from stock.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, dateTo);
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }

        // AA and AB are always queried together, so calling with either counts both; execute
        // passes only AB, so each such document is counted once.
        if (tb.equals(TBType.AA.name()) || tb.equals(TBType.AB.name())) {
            f.byParam(String.format("(h.TB_='%s' or h.TB_='%s')", TBType.AB.name(), TBType.AA.name()));
        } else {
            f.byField("h.TB_", tb);
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("CWCode_")) {
            f.byField("B.CWCode_", headIn.getString("CWCode_"));
        }
        // 仓管权限管理
        if (this.enableUserAccredit) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        // Only lines with Final_ set are counted, as in each other loader reading document lines.
        f.byField("B.Final_", true);
        f.byParam("pi.UPControl_>=0");

        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.CostUP_,pi.Remark_,");

        if (tb.equals(TBType.AB.name()) || tb.equals(TBType.AA.name())) {
            f.add("sum(B.Num_) as Num_,");
            // Quantity includes spare units but the amount leaves them out: Num_ 10, SpareNum_ 2
            // and OriUP_ 3 give (10 - 2) x 3 = 24.
            f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as OriAmount_");
        } else {
            f.add("sum(B.Num_) as BGNum_,");
            f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as BGAmount_");
        }
        f.add(",B.CWCode_ from %s H", "TranA2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranA2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_" + (isCW ? ",B.CWCode_" : ""));
        MysqlQuery ds = f.openReadonly();

        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode) : cdsTotal.locate("PartCode_", partCode);
            if (!local) {
                if (tb.equals(TBType.AB.name()) || tb.equals(TBType.AA.name())) {
                    if (ds.getDouble("Num_") != 0) {
                        cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                "Desc_", "Spec_", "Unit_", "Num_", "OriAmount_", "CostUP_", "Remark_", "CWCode_"});
                    }
                } else {
                    if (ds.getDouble("BGNum_") != 0) {
                        cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                "Desc_", "Spec_", "Unit_", "BGNum_", "BGAmount_", "CostUP_", "Remark_", "CWCode_"});
                    }
                }
            } else {
                if (tb.equals(TBType.AB.name()) || tb.equals(TBType.AA.name())) {
                    cdsTotal.setValue("Num_", cdsTotal.getDouble("Num_") + ds.getDouble("Num_"));
                    cdsTotal.setValue("OriAmount_", cdsTotal.getDouble("OriAmount_") + ds.getDouble("OriAmount_"));
                } else {
                    cdsTotal.setValue("BGNum_", cdsTotal.getDouble("BGNum_") + ds.getDouble("BGNum_"));
                    cdsTotal.setValue("BGAmount_", cdsTotal.getDouble("BGAmount_") + ds.getDouble("BGAmount_"));
                }
            }

            // Purchase-side amounts are blanked on the current row when in-prices are hidden; the
            // quantity is still accumulated.
            if (!showInUP) {
                if (tb.equals(TBType.AB.name()) || tb.equals(TBType.AA.name())) {
                    cdsTotal.setValue("OriAmount_", null);
                } else {
                    cdsTotal.setValue("BGAmount_", null);
                }
            }
        }
    }


    /**
     * 数据来源：TranB1H -> TranB1B
     */
    private void getTranB1B() {
        // Adds B1 document lines to OutNum_ and OutAmount_, which execute subtracts from stock;
        // Desc_, Spec_ and Unit_ are taken from the document line.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, dateTo);
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("CWCode_")) {
            f.byField("B.CWCode_", headIn.getString("CWCode_"));
        }
        // 仓管权限管理
        if (this.enableUserAccredit) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);

        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,pi.CostUP_,pi.Remark_,");
        f.add("sum(B.Num_) as OutNum_,");
        f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as OutAmount_");

        f.byParam("pi.UPControl_>=0");
        f.add(",B.CWCode_ from %s H ", "TranB1H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB1B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_" + (isCW ? ",B.CWCode_" : ""));
        MysqlQuery ds = f.openReadonly();

        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode) : cdsTotal.locate("PartCode_", partCode);
            if (!local) {
                if (ds.getDouble("OutNum_") != 0) {
                    cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                            "Desc_", "Spec_", "Unit_", "OutNum_", "OutAmount_", "CostUP_", "Remark_", "CWCode_"});
                }
            } else {
                cdsTotal.setValue("OutNum_", cdsTotal.getDouble("OutNum_") + ds.getDouble("OutNum_"));
                cdsTotal.setValue("OutAmount_", cdsTotal.getDouble("OutAmount_") + ds.getDouble("OutAmount_"));
            }

            // OutAmount_ is blanked on the current row when sale-side prices are hidden.
            if (!showOutUP) {
                cdsTotal.setValue("OutAmount_", null);
            }
        }
    }

    /**
     * @param tb 单据类型
     */
    private void getTranB2B(String tb) {
        //退货 AG、补发 AI 标识为退货
        boolean isBack = tb.equals(TBType.AG.name()) || tb.equals(TBType.AI.name());

        // Loads B2 documents of one type: AG and AI go to BackNum_/BackAmount_ and add to stock,
        // any other type (called with BE) goes to OutNum_/OutAmount_ alongside B1 issues.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, dateTo);
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }
        f.byField("h.TB_", tb);

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("CWCode_")) {
            f.byField("B.CWCode_", headIn.getString("CWCode_"));
        }
        // 仓管权限管理
        if (this.enableUserAccredit) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);

        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,pi.CostUP_,pi.Remark_,");
        if (isBack) {
            f.add("sum(B.Num_) as BackNum_,");
            f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as BackAmount_");
        } else {
            f.add("sum(B.Num_) as OutNum_,");
            f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as OutAmount_");
        }
        f.byParam("pi.UPControl_>=0");
        f.add(",B.CWCode_ from %s H", "TranB2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_" + (isCW ? ",B.CWCode_" : ""));
        MysqlQuery ds = f.openReadonly();

        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode) : cdsTotal.locate("PartCode_", partCode);
            if (!local) {
                if (isBack) {
                    if (ds.getDouble("BackNum_") != 0) {
                        cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                "Desc_", "Spec_", "Unit_", "BackNum_", "BackAmount_", "CostUP_", "Remark_", "CWCode_"});
                    }
                } else {
                    if (ds.getDouble("OutNum_") != 0) {
                        cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                "Desc_", "Spec_", "Unit_", "OutNum_", "OutAmount_", "CostUP_", "Remark_", "CWCode_"});
                    }
                }
            } else {
                if (isBack) {
                    cdsTotal.setValue("BackNum_", cdsTotal.getDouble("BackNum_") + ds.getDouble("BackNum_"));
                    cdsTotal.setValue("BackAmount_", cdsTotal.getDouble("BackAmount_") + ds.getDouble("BackAmount_"));
                } else {
                    cdsTotal.setValue("OutNum_", cdsTotal.getDouble("OutNum_") + ds.getDouble("OutNum_"));
                    cdsTotal.setValue("OutAmount_", cdsTotal.getDouble("OutAmount_") + ds.getDouble("OutAmount_"));
                }
            }

            if (!showOutUP) {
                if (isBack) {
                    cdsTotal.setValue("BackAmount_", null);
                } else {
                    cdsTotal.setValue("OutAmount_", null);
                }
            }
        }
    }

    /**
     * 数据来源：产品调拨
     *
     */
    private void getTranB3B() {
        // Loads transfers into AHNum_. With a location filter a line counts positive when the
        // target is that location and negative when the source is; without a filter the quantity
        // is summed only in location mode and is zero otherwise, since a transfer leaves a part's
        // overall total unchanged.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, headIn.getFastDate("TBDate_To"));
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        // Keeps transfers touching the filtered location from either side.
        if (headIn.hasValue("CWCode_")) {
            //调出或调入该库位，有进有出
            f.byParam(String.format("(h.SrcWHCode_='%s' or h.TarWHCode_='%s')", Utils.safeString(headIn.getString("CWCode_")), Utils.safeString(headIn.getString("CWCode_"))));
        }
        // 仓管权限管理
        if (this.enableUserAccredit) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);

        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,pi.CostUP_,pi.Remark_,");
        if (headIn.hasValue("CWCode_")) {
            String cwCode = Utils.safeString(headIn.getString("CWCode_"));
            f.add("sum(case when h.TarWHCode_='%s' then B.Num_ when h.SrcWHCode_='%s' then -B.Num_ else 0 end) as AHNum_", cwCode, cwCode);
        } else {
            f.add("sum(%s) as AHNum_", (this.isCW ? "Num_" : "0"));
        }
        f.byParam("pi.UPControl_>=0");
        f.add(",h.TarWHCode_,h.SrcWHCode_ from %s H", "TranB3H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB3B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        if (headIn.hasValue("CWCode_")) {
            // Grouping by both location codes keeps each source/target pair on its own row so it
            // can be split per location below.
            f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_,h.TarWHCode_,h.SrcWHCode_");
        } else {
            //前面CWCode内容，应该跟后面排序要一致
            String group = isCW ? ",h.TarWHCode_,h.SrcWHCode_" : "";
            f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_" + group);
        }
        DataSet ds = f.openReadonly();

        // Location mode splits each pair into rows keyed by CWCode_: the target gets the quantity
        // and the source its negative. For example 5 units from W1 to W2 without a filter become
        // (W2, +5) and (W1, -5); with filter W1 only the source row is kept, with -5 already
        // signed in SQL.
        if (isCW) {
            //生成新的ds用于按库位计算结果
            //TarWHCode是入库，SrcWHCode是出库
            String cwCode = headIn.getString("CWCode_");
            DataSet data = new DataSet();
            ds.first();
            while (ds.fetch()) {
                boolean empCw = Utils.isEmpty(cwCode);//不筛选库位时
                // cwCode.equals is reached only when a filter is present, because Utils.isEmpty
                // short-circuits the empty case.
                if (empCw || cwCode.equals(ds.getString("TarWHCode_"))) {//入库
                    data.append().copyRecord(ds.current());
                    data.setValue("CWCode_", ds.getString("TarWHCode_"));
                    // Without a filter AHNum_ is the positive sum, so abs and negation give the in
                    // and out sides; with a filter the sign computed in SQL is kept.
                    data.setValue("AHNum_", empCw ? Math.abs(ds.getDouble("AHNum_")) : ds.getDouble("AHNum_"));
                }
                if (empCw || cwCode.equals(ds.getString("SrcWHCode_"))) {//出库
                    data.append().copyRecord(ds.current());
                    data.setValue("CWCode_", ds.getString("SrcWHCode_"));
                    data.setValue("AHNum_", empCw ? (-1 * ds.getDouble("AHNum_")) : ds.getDouble("AHNum_"));//反向
                }
            }
            ds = data;
        }

        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode) : cdsTotal.locate("PartCode_", partCode);
            if (!local) {
                // Transfers carry no amount column, so no price flag applies in this loader.
                if (ds.getDouble("AHNum_") != 0) {
                    cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                            "Desc_", "Spec_", "Unit_", "AHNum_", "CostUP_", "Remark_", "CWCode_"});
                }
            } else {
                cdsTotal.setValue("AHNum_", cdsTotal.getDouble("AHNum_") + ds.getDouble("AHNum_"));
            }
        }
    }

    /**
     * @param tb 单据类型
     * @throws TBNotSupportException
     */
    private void getTranC2B(String tb) throws TBNotSupportException {
        // Loads C2 documents of one type and routes totals by type: BR to BRNum_, AE to AENum_, AD
        // and AO to Num_, BO to OutNum_, BA and BI to BANum_, AM negated into BANum_. Any other
        // type throws TBNotSupportException before the query runs.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, dateTo);
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }
        f.byField("h.TB_", tb);

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("CWCode_")) {
            f.byField("b.CWCode_", headIn.getString("CWCode_"));
        }
        // 仓管权限管理
        if (this.enableUserAccredit) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        f.byField("B.Final_", true);
        f.byParam("pi.UPControl_>=0");

        f.add("select pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,B.Desc_,B.Spec_,B.Unit_,pi.CostUP_,pi.Remark_,");
        // TBType.of turns the name back into the enum that all three switches use.
        TBType tbType = TBType.of(tb);
        switch (tbType) {
            case BR:
                f.add("sum(B.Num_) as BRNum_,");
                f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as BRAmount_");
                break;
            case AE:
                f.add("sum(B.Num_) as AENum_,");
                f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as AEAmount_");
                break;
            case AD:
            case AO:
                f.add("sum(B.Num_) as Num_,");
                f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as OriAmount_");
                break;
            case BO:
                f.add("sum(B.Num_) as OutNum_,");
                f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as OutAmount_");
                break;
            case BA:
            case BI:
                f.add("sum(B.Num_) as BANum_,");
                f.add("sum((B.Num_-B.SpareNum_)*B.OriUP_) as BAAmount_");
                break;
            case AM:
                // AM values are negated, so an AM line of +3 becomes BANum_ -3, and execute's
                // Stock_ formula, which subtracts BANum_, raises stock by 3.
                f.add("sum(-B.Num_) as BANum_,");//只计算损益数
                f.add("sum(-(B.Num_-B.SpareNum_)*B.OriUP_) as BAAmount_");
                break;
            default:
                throw new TBNotSupportException(tb);
        }
        f.add(",B.CWCode_ from %s H", "TranC2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranC2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        //前面CWCode内容，应该跟后面排序要一致
        String group = isCW ? ",B.CWCode_" : "";
        f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_" + group);
        MysqlQuery ds = f.openReadonly();

        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode) : cdsTotal.locate("PartCode_", partCode);
            if (!local) {
                // This switch and the next must cover the same types as the first one; a type
                // listed only there would throw only after the query has run.
                switch (tbType) {
                    case BR:
                        if (ds.getDouble("BRNum_") != 0) {
                            cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                    "Desc_", "Spec_", "Unit_", "BRNum_", "BRAmount_", "CostUP_", "Remark_", "CWCode_"});
                        }
                        break;
                    case AE:
                        if (ds.getDouble("AENum_") != 0) {
                            cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                    "Desc_", "Spec_", "Unit_", "AENum_", "AEAmount_", "CostUP_", "Remark_", "CWCode_"});
                        }
                        break;
                    case AD:
                    case AO:
                        if (ds.getDouble("Num_") != 0) {
                            cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                    "Desc_", "Spec_", "Unit_", "Num_", "OriAmount_", "CostUP_", "Remark_", "CWCode_"});
                        }
                        break;
                    case BO:
                        if (ds.getDouble("OutNum_") != 0) {
                            cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                    "Desc_", "Spec_", "Unit_", "OutNum_", "OutAmount_", "CostUP_", "Remark_", "CWCode_"});
                        }
                        break;
                    case BA:
                    case BI:
                    case AM:
                        if (ds.getDouble("BANum_") != 0) {
                            cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                    "Desc_", "Spec_", "Unit_", "BANum_", "BAAmount_", "CostUP_", "Remark_", "CWCode_"});
                        }
                        break;
                    default:
                        throw new TBNotSupportException(tb);
                }
            } else {
                switch (tbType) {
                    case BR:
                        cdsTotal.setValue("BRNum_", cdsTotal.getDouble("BRNum_") + ds.getDouble("BRNum_"));
                        cdsTotal.setValue("BRAmount_", cdsTotal.getDouble("BRAmount_") + ds.getDouble("BRAmount_"));
                        break;
                    case AE:
                        cdsTotal.setValue("AENum_", cdsTotal.getDouble("AENum_") + ds.getDouble("AENum_"));
                        cdsTotal.setValue("AEAmount_", cdsTotal.getDouble("AEAmount_") + ds.getDouble("AEAmount_"));
                        break;
                    case AD:
                    case AO:
                        cdsTotal.setValue("Num_", cdsTotal.getDouble("Num_") + ds.getDouble("Num_"));
                        cdsTotal.setValue("OriAmount_", cdsTotal.getDouble("OriAmount_") + ds.getDouble("OriAmount_"));
                        break;
                    case BO:
                        cdsTotal.setValue("OutNum_", cdsTotal.getDouble("OutNum_") + ds.getDouble("OutNum_"));
                        cdsTotal.setValue("OutAmount_", cdsTotal.getDouble("OutAmount_") + ds.getDouble("OutAmount_"));
                        break;
                    case BA:
                    case BI:
                    case AM:
                        cdsTotal.setValue("BANum_", cdsTotal.getDouble("BANum_") + ds.getDouble("BANum_"));
                        cdsTotal.setValue("BAAmount_", cdsTotal.getDouble("BAAmount_") + ds.getDouble("BAAmount_"));
                        break;
                    default:
                        throw new TBNotSupportException(tb);
                }
            }

            // When in-prices are hidden, AD and AO clear OriAmount_, BO clears OutAmount_ and BI
            // clears BAAmount_ on the current row.
            if (!showInUP) {
                if (tb.equals(TBType.AD.name()) || tb.equals(TBType.AO.name())) {
                    cdsTotal.setValue("OriAmount_", null);
                } else if (tb.equals(TBType.BO.name())) {
                    cdsTotal.setValue("OutAmount_", null);
                } else if (tb.equals(TBType.BI.name())) {
                    cdsTotal.setValue("BAAmount_", null);
                }
            }

            // When out-prices are hidden, BR, AE, AM and BA amounts are blanked; the other types
            // fall to the default and keep theirs.
            if (!showOutUP) {
                switch (tbType) {
                    case BR:
                        cdsTotal.setValue("BRAmount_", null);
                        break;
                    case AE:
                        cdsTotal.setValue("AEAmount_", null);
                        break;
                    case AM:
                    case BA:
                        cdsTotal.setValue("BAAmount_", null);
                        break;
                    default:
                        break;
                }
            }
        }

    }


    /**
     * 数据来源：库位调整（TranD2H -> TranD2B）
     * Type_=1入 0出
     */
    private void getTranD2B() {
        // Loads location adjustments into ALNum_ and ALOriAmount_, where WHCode1_ is the receiving
        // and WHCode0_ the releasing location, Type_ 1 lines inbound and 0 outbound. The stored
        // value is inbound minus outbound; with a location filter only the filter's own side is
        // counted.
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            if (dateFm.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", dateFm, dateTo);
            } else if (dateFm.compareTo(initDate) <= 0 && dateTo.compareTo(initDate) >= 0) {
                f.byBetween("h.TBDate_", initDate, dateTo);
            }
        } else {
            f.byBetween("h.TBDate_", initDate, new FastDate());
        }

        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Desc_")) {
            f.byParam(String.format("pi.Desc_ like '%%%s%%'", Utils.safeString(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            f.byParam(String.format("pi.Spec_ like '%%%s%%'", Utils.safeString(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f.byRange("pi.Class2_", headIn.getString("Class2_").split(","));
        }
        if (headIn.hasValue("Class3_")) {
            f.byRange("pi.Class3_", headIn.getString("Class3_").split(","));
        }
        if (headIn.hasValue("CWCode_")) {
            f.byParam(String.format("(h.WHCode0_='%s' or h.WHCode1_='%s')", Utils.safeString(headIn.getString("CWCode_")), Utils.safeString(headIn.getString("CWCode_"))));
        }
        // 仓管权限管理
        if (this.enableUserAccredit) {
            f.byParam(String.format("exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }

        f.byField("B.Final_", true);
        f.byParam("pi.UPControl_>=0");

        f.add("select B.PartCode_, B.Desc_, B.Spec_,B.Unit_,h.WHCode1_,h.WHCode0_,");
        if (headIn.hasValue("CWCode_")) {
            String cwCode = Utils.safeString(headIn.getString("CWCode_"));
            // With a filter, Num_ counts only inbound lines received at that location and OutNum_
            // only outbound lines released from it; amounts are Num_ x OriUP_ with no spare
            // deduction.
            f.add("sum(case when h.WHCode1_='%s' and B.Type_=1 then B.Num_ else 0 end) as Num_,", cwCode);
            f.add("sum(case when h.WHCode1_='%s' and B.Type_=1 then B.Num_*B.OriUP_ else 0 end) as OriAmount_,", cwCode);
            f.add("sum(case when h.WHCode0_='%s' and B.Type_=0 then B.Num_ else 0 end) as OutNum_,", cwCode);
            f.add("sum(case when h.WHCode0_='%s' and B.Type_=0 then B.Num_*B.OriUP_ else 0 end) as OutAmount_,", cwCode);
        } else {
            //Type_=1入 0出
            f.add("sum(case when B.Type_=1 then B.Num_ else 0 end) as Num_,");
            // Without a filter, any Type_ other than 1 counts as outbound.
            f.add("sum(case when B.Type_=1 then B.Num_*B.OriUP_ else 0 end) as OriAmount_,");
            f.add("sum(case when B.Type_<>1 then B.Num_ else 0 end) as OutNum_,");
            f.add("sum(case when B.Type_<>1 then B.Num_*B.OriUP_ else 0 end) as OutAmount_,");
        }
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.CostUP_,pi.Remark_");

        f.add("from %s H", "TranD2H");
        f.add("inner join %s B on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranD2B");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        if (headIn.hasValue("CWCode_")) {
            f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_,h.WHCode1_,h.WHCode0_");
        } else {
            //前面CWCode内容，应该跟后面排序要一致
            String group = isCW ? ",h.WHCode1_,h.WHCode0_" : "";
            f.setOrderText("group by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,B.PartCode_,pi.Desc_,pi.Spec_" + group);
        }
        DataSet ds = f.openReadonly();

        // Location mode duplicates each grouped row, once tagged with the receiving location and
        // once with the releasing one, so both locations get a row to merge into.
        if (isCW) {
            //生成新的ds用于按库位计算结果
            //WHCode1_是入库，WHCode0_是出库
            DataSet data = new DataSet();
            ds.first();
            while (ds.fetch()) {
                data.append().copyRecord(ds.current());
                data.setValue("CWCode_", ds.getString("WHCode1_"));

                data.append().copyRecord(ds.current());
                data.setValue("CWCode_", ds.getString("WHCode0_"));
            }
            ds = data;
        }

        ds.first();
        while (ds.fetch()) {
            String partCode = ds.getString("PartCode_");
            String cwCode = ds.getString("CWCode_");
            boolean local = isCW ? cdsTotal.locate("PartCode_;CWCode_", partCode, cwCode) : cdsTotal.locate("PartCode_", partCode);
            if (!local) {
                // New row with a filter: when the filter is the receiving side, ALNum_ starts at
                // Num_, minus OutNum_ if the same group also releases from it; otherwise, when it
                // is the releasing side, ALNum_ starts at -OutNum_. For example Num_ 4 and OutNum_
                // 1 both at the filter location give ALNum_ 3.
                if (headIn.hasValue("CWCode_")) {
                    String whCode1 = isCW ? ds.getString("CWCode_") : ds.getString("WHCode1_");
                    String whCode0 = isCW ? ds.getString("CWCode_") : ds.getString("WHCode0_");
                    if (headIn.getString("CWCode_").equals(whCode1)) { //转入
                        if (ds.getDouble("Num_") != 0) {
                            cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                    "Desc_", "Spec_", "Unit_", "CostUP_", "Remark_"});
                            cdsTotal.setValue("ALNum_", ds.getDouble("Num_"));
                            cdsTotal.setValue("ALOriAmount_", ds.getDouble("OriAmount_"));
                            //WHCode0_ 和 WHCOde1_可能相等，
                            if (headIn.getString("CWCode_").equals(ds.getString("WHCode0_"))) {
                                cdsTotal.setValue("ALNum_", cdsTotal.getDouble("ALNum_") - ds.getDouble("OutNum_"));
                                cdsTotal.setValue("ALOriAmount_", cdsTotal.getDouble("ALOriAmount_") - ds.getDouble("OutAmount_"));
                            }
                        }
                    } else if (headIn.getString("CWCode_").equals(whCode0) && ds.getDouble("OutNum_") != 0) {
                        //转出
                        cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                "Desc_", "Spec_", "Unit_", "CostUP_", "Remark_"});
                        cdsTotal.setValue("ALNum_", -1 * ds.getDouble("OutNum_"));
                        cdsTotal.setValue("ALOriAmount_", -1 * ds.getDouble("OutAmount_"));
                        if (headIn.getString("CWCode_").equals(ds.getString("WHCode0_"))) {
                            cdsTotal.setValue("ALNum_", cdsTotal.getDouble("ALNum_") + ds.getDouble("Num_"));
                            cdsTotal.setValue("ALOriAmount_", cdsTotal.getDouble("ALOriAmount_") + ds.getDouble("OriAmount_"));
                        }
                    }
                } else {
                    // Without a filter a row is created when either side is nonzero, with ALNum_ =
                    // Num_ - OutNum_, so 4 in and 1 out give 3.
                    if (ds.getDouble("Num_") != 0 || ds.getDouble("OutNum_") != 0) {
                        cdsTotal.append().copyRecord(ds.current(), new String[]{"PartCode_", "Brand_", "Class1_", "Class2_", "Class3_", "PartCode_",
                                "Desc_", "Spec_", "Unit_", "CostUP_", "Remark_"});
                        cdsTotal.setValue("ALNum_", ds.getDouble("Num_") - ds.getDouble("OutNum_"));
                        cdsTotal.setValue("ALOriAmount_", ds.getDouble("OriAmount_") - ds.getDouble("OutAmount_"));
                    }
                }
            } else {
                // Existing row: inbound is added when the filter is the receiving location and
                // outbound subtracted when it is the releasing one, each tested separately so a
                // group with both sides at the filter nets out.
                if (headIn.hasValue("CWCode_")) {
                    //转入仓
                    if (headIn.getString("CWCode_").equals(ds.getString("WHCode1_"))) {
                        cdsTotal.setValue("ALNum_", cdsTotal.getDouble("ALNum_") + ds.getDouble("Num_"));
                        cdsTotal.setValue("ALOriAmount_", cdsTotal.getDouble("ALOriAmount_") + ds.getDouble("OriAmount_"));
                    }
                    //转出仓
                    if (headIn.getString("CWCode_").equals(ds.getString("WHCode0_"))) {
                        cdsTotal.setValue("ALNum_", cdsTotal.getDouble("ALNum_") - ds.getDouble("OutNum_"));
                        cdsTotal.setValue("ALOriAmount_", cdsTotal.getDouble("ALOriAmount_") - ds.getDouble("OutAmount_"));
                    }
                } else {
                    cdsTotal.setValue("ALNum_", cdsTotal.getDouble("ALNum_") + ds.getDouble("Num_") - ds.getDouble("OutNum_"));
                    cdsTotal.setValue("ALOriAmount_", cdsTotal.getDouble("ALOriAmount_") + ds.getDouble("OriAmount_") - ds.getDouble("OutAmount_"));
                }
            }
            // ALOriAmount_ mixes inbound and outbound values, so it is blanked if either price is
            // hidden.
            if (!showInUP || !showOutUP) {
                cdsTotal.setValue("ALOriAmount_", null);
            }

        }
    }

}
