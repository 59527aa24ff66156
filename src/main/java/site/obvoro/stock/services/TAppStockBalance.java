/*
 * Reports per-part stock balance and suggested purchase quantities, plus drill-down lists behind
 * those figures. Search builds one joined query of PartInfo and PartStock with optional filters
 * and an optional sales subquery. It then walks the rows to add balance, requirement, supplier and
 * price fields, and deletes rows under a threshold. Plugins implementing the nested interface hook
 * into Search three times, in this order: conditions, joins, then per-row fields. The
 * Balance*Detail methods list the order, sales and purchase lines for one part. searchMaterial
 * repeats a similar balance calculation that includes BOM child parts. When the application origin
 * is "csm", alternate stock columns and outbound tables are used.
 */
package site.obvoro.stock.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.text.ParseException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.services.SelectProduct_forOrd;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.services.TAppPartStock;

@LastModified(main = "王明", name = "王明", date = "2024-02-19")
@Component
@Scope("prototype")
public class TAppStockBalance extends CustomService {

    /**
     * 查询库存余量及建议采购数
     */
    public DataSet Search(IHandle handle, DataRow headIn) throws SupNotFindException, DataValidateException {
        // Sales columns and the sales subquery are added only when both dates are present; a lone
        // begin or end date is ignored.
        boolean searchSale = headIn.hasValue("Sale_BeginDate") && headIn.hasValue("Sale_EndDate");
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Used_<2 keeps only parts whose usage state is below 2.
        f.byParam("pi.Used_<2");
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("pi.Code_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_")) {
            // A SearchText_ that parses into a list becomes an exact range match on Code_.
            // Otherwise the text, with asterisks removed, goes through TAppPartStock.AddSearch to
            // make a fuzzy condition.
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f.byRange("pi.Code_", items.toArray(new String[0]));
            } else {
                String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
                f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
            }
        }
        // Backslashes and single quotes in the user text are doubled so it stays inside the quoted
        // LIKE literal; each %% in the format becomes a % wildcard around the text.
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("pi.Desc_ like '%%%s%%'",
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("pi.Spec_ like '%%%s%%'",
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''")));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // 预警数是否为0
        if (headIn.hasValue("WarnNum_Zero"))
            if (headIn.getBoolean("WarnNum_Zero")) {
                // The warning filters use the ps alias, so they depend on the PartStock join added
                // further down.
                f.byParam("ps.WarnNum_=0");
            } else {
                f.byParam("ps.WarnNum_<>0");
            }
        // 预警数与库存数比较，true 为预警数小于库存数，false 为预警数大于库存数
        if (headIn.hasValue("WarnNum_Stock"))
            if (headIn.getBoolean("WarnNum_Stock")) {
                // Both branches drop parts with no warning level before comparing it with stock.
                f.byParam("ps.WarnNum_<>0 and ps.WarnNum_<ps.Stock_");
            } else {
                f.byParam("ps.WarnNum_<>0 and ps.WarnNum_>ps.Stock_");
            }
        if (headIn.hasValue("PushMonth_"))
            // #{"PushMonth_": "202401"} 对应月份
            f.byField("pi.PushMonth_", headIn.getString("PushMonth_"));
        if (headIn.hasValue("MainSupCode_"))
            // #{"MainSupCode_": "300001"} 对应供应商
            f.byField("pi.SupCode_", headIn.getString("MainSupCode_"));
        // Classify_ 1 means "anything except 2" rather than an exact match on 1; any other value
        // matches exactly.
        if (headIn.hasValue("Classify_"))
            if (headIn.getInt("Classify_") == 1) {
                // #{"Classify_": 1} 排除类别为2的料品
                f.byParam("pi.Classify_<>2");
            } else {
                f.byField("pi.Classify_", headIn.getInt("Classify_"));
            }
        // Only the presence of isDelphi matters, not its value; it excludes Classify_ 1.
        if (headIn.hasValue("isDelphi"))
            f.byParam("pi.Classify_<>1");
        // 指定型号
        if (headIn.hasValue("Marque_"))
            f.byField("pi.Marque_", headIn.getString("Marque_"));

        // With no supplier given, the discount stays 1, so OriUP_ equals InUP_ apart from
        // rounding.
        double discount = 1;
        // #{"SupCode_": "300001"} 指定供应商
        String supCode = headIn.getString("SupCode_");
        if (headIn.hasValue("SupCode_")) {
            // An unknown supplier code aborts the whole search with SupNotFindException.
            SupInfoEntity supInfo = EntityQuery.findOne(this,
                            SupInfoEntity.class, supCode)
                    .orElseThrow(() -> new SupNotFindException(supCode));
            discount = supInfo.getDiscount_();
        }
        // Under user authorization, a part is kept only if the current user has a UserAccredit
        // ObjCode_ that is a prefix of the part's ObjType_. For example, ObjCode_ "01" matches
        // ObjType_ "0102".
        if (PdmTools.enableUserAccredit(this)) {
            f.byParam(String.format(
                    "exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(pi.ObjType_,length(ObjCode_))=ObjCode_)",
                    "UserAccredit",
                    this.getCorpNo(),
                    this.getUserCode()));
        }
        f.add("select pi.Class1_,pi.Class2_,pi.Class3_,pi.Brand_,pi.OldCode_,pi.BoxPurchase_,");
        f.add("pi.Code_,pi.Desc_,pi.Spec_,pi.SupCode_,pi.Classify_,pi.Option_,pi.PushMonth_,pi.ForecastCountMRP_,");
        f.add("pi.Unit_,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,ps.WarnNum_,ps.Stock_,ps.ForecastNum_,");
        f.add("ps.OrdNum_,ps.PurNum_,pi.UPControl_,pi.InUP_,pi.ListUP_,ps.MakeNum_,ps.PlanNum_,ps.MaxStock_");
        // BENum_ reads from alias s, which exists only when the sales left join below is added
        // under the same searchSale flag.
        if (searchSale)
            f.add(",s.Total as BENum_");
        // These csm columns are the ones later read through makeNumField and planNumField.
        if ("csm".equals(ServerConfig.getAppOriginal()))
            f.add(",ps.csm_make_num_,ps.csm_plan_num_");

        // 预留：插件扩展查询
        var plugins = PluginsFactory.getPluginsList(this, TAppStockBalance_SearchImpl.class);
        plugins.forEach(item -> item.Search_addWhere(f, headIn));

        // The %s placeholders receive the table names.
        f.add("from %s pi ", "PartInfo");
        f.add("inner join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_ ", "PartStock");
        // 预留：增加表连接
        plugins.forEach(item -> item.Search_addJoin(f));

        // 销售数量
        if (searchSale) {
            Datetime sale_BeginDate = headIn.getFastDate("Sale_BeginDate");
            Datetime sale_EndDate = headIn.getFastDate("Sale_EndDate");
            // The sales total per part comes from two sources. TranB2 lines add their quantity
            // when the header TB_ is BE and subtract it otherwise. The second source is summed and
            // unioned in, then the union is regrouped per part. This gives s one Total per part
            // code.
            f.add("left join (select t.CorpNo_,t.PartCode_,sum(t.Total) as Total from");
            f.add("(select b.CorpNo_,b.PartCode_,sum(case when h.TB_='BE' then b.Num_ else -b.Num_ end) as Total");
            f.add("from %s h", "TranB2H");
            f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB2B");
            f.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'",
                    this.getCorpNo(), sale_BeginDate.getDate(), sale_EndDate.getDate());
            f.add("and h.Final_=1 group by b.PartCode_");
            f.add("union all");
            // Only the second union source differs between the branches; both close the derived
            // table and join it on the part code the same way.
            if ("csm".equals(ServerConfig.getAppOriginal())) {
                f.add("select b.corp_no_ as CorpNo_,b.part_code_ as PartCode_,sum(b.num_) as Total");
                f.add("from %s h", "outbound_h");
                f.add("inner join %s b on b.corp_no_=h.corp_no_ and b.tb_no_=h.tb_no_", "outbound_b");
                f.add("where h.corp_no_='%s' and h.tb_date_ between '%s' and '%s'",
                        this.getCorpNo(), sale_BeginDate.getDate(), sale_EndDate.getDate());
                f.add("and b.final_=1 group by b.part_code_");
                f.add(")t group by t.PartCode_");
                f.add(")s on s.Corpno_='%s' and s.PartCode_=pi.Code_", this.getCorpNo());
            } else {
                f.add("select b.CorpNo_,b.PartCode_,sum(Num_) as Total");
                f.add("from %s h", "TranB1H");
                f.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranB1B");
                f.add("where h.CorpNo_='%s' and h.TBDate_ between '%s' and '%s'",
                        this.getCorpNo(), sale_BeginDate.getDate(), sale_EndDate.getDate());
                f.add("and h.Final_=1 group by b.PartCode_");
                f.add(")t group by t.PartCode_");
                f.add(")s on s.Corpno_='%s' and s.PartCode_=pi.Code_", this.getCorpNo());
            }
        }
        // Converting to gbk sorts the Chinese brand and class names by GBK encoding order, with
        // Code_ as the final tie-breaker.
        f.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk)," +
                "convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),pi.Code_");
        MysqlQuery cdsTmp = f.openReadonly();
        // dsSale is a single query object reused by getCurrentMonthBCNum for each row that needs
        // it.
        MysqlQuery dsSale = new MysqlQuery(this);
        ReportOptions app = new ReportOptions(this);
        // Price fields are filled only when the report option does not hide the tax-inclusive unit
        // price.
        boolean showInUP = app.getShowInUP() != TUserUPControl.upHide;// 显示【含税单价】
        // The batch cache resolves supplier short names row by row, instead of joining the
        // supplier table.
        BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
        // Marks one specific company number that gets a different forecast rule below.
        boolean isLTT = "231229".equals(this.getCorpNo());
        String makeNumField = "csm".equals(ServerConfig.getAppOriginal()) ? "csm_make_num_" : "MakeNum_";
        String planNumField = "csm".equals(ServerConfig.getAppOriginal()) ? "csm_plan_num_" : "PlanNum_";
        cdsTmp.disableStorage();
        // 逐笔计算库存余量与需求数
        for (cdsTmp.first(); cdsTmp.fetch(); ) {
            String partCode = cdsTmp.getString("Code_");
            // num1 is supply (stock + purchases in transit + in production) and num2 is demand
            // (warning level + open orders + planned). Example: 10+5+0=15 against 8+12+0=20 gives
            // a balance of -5.
            double num1 = cdsTmp.getDouble("Stock_") + cdsTmp.getDouble("PurNum_") + cdsTmp.getDouble(makeNumField);
            double num2 = cdsTmp.getDouble("WarnNum_") + cdsTmp.getDouble("OrdNum_") + cdsTmp.getDouble(planNumField);
            // 加入预测数
            if (cdsTmp.getBoolean("ForecastCountMRP_")) {
                num2 += cdsTmp.getDouble("ForecastNum_");
                // 特定帐套特例
                if (isLTT && cdsTmp.getDouble("ForecastNum_") > cdsTmp.getDouble("OrdNum_")) {
                    // 预测数大于订单数时，扣除当月出库数与订单数
                    num2 = num2 - getCurrentMonthBCNum(dsSale, partCode) - cdsTmp.getDouble("OrdNum_");
                }
            }
            double balanceNum = num1 - num2;
            double reqNum = 0;
            if (balanceNum < 0) {
                // A requirement exists only for a negative balance; it refills to MaxStock_.
                // Example: MaxStock_ 50, WarnNum_ 8, balance -5 gives 50-8+5 = 47.
                reqNum = cdsTmp.getDouble("MaxStock_") - cdsTmp.getDouble("WarnNum_") - balanceNum;
                if (cdsTmp.getBoolean("BoxPurchase_")) {
                    double boxNum = cdsTmp.getDouble("Rate1_");
                    // Box rounding applies only when the box size exceeds 1. It rounds down with a
                    // MaxStock_ set and up without one. Example: 47 with box 12 becomes
                    // trunc(3.9)*12 = 36; 12 with box 5 and no MaxStock_ becomes ceil(2.4)*5 = 15.
                    if (boxNum > 1) {
                        if (cdsTmp.getDouble("MaxStock_") != 0) {
                            reqNum = Utils.trunc(reqNum / boxNum) * boxNum;
                        } else {
                            reqNum = Utils.ceil(reqNum / boxNum) * boxNum;
                        }
                    }
                }
            }
            // 剩余库存
            cdsTmp.setValue("RemainStock", balanceNum + cdsTmp.getDouble("WarnNum_"));
            // Rows whose requirement is not above daNum are deleted and skip the rest of the loop.
            // daNum 0 therefore drops every row with a non-negative balance.
            if (headIn.hasValue("daNum")) {
                // 需求数未超过指定值的不显示
                if (reqNum <= headIn.getDouble("daNum")) {
                    cdsTmp.delete();
                    continue;
                }
            }
            // 预留：增加字段
            plugins.forEach(item -> item.Search_addField(this, cdsTmp));
            // The supplier short name comes from the batch cache, with a default when the code is
            // not found.
            cdsTmp.setValue("SupName_", sl.getOrDefault(SupInfoEntity::getShortName_, cdsTmp.getString("SupCode_")));
            cdsTmp.setValue("DANum_", 0);
            cdsTmp.setValue("BGNum_", 0);
            // BalanceNum_为库存满足预警数后的余量，大于0时记入BGNum_，否则将需求数记入DANum_
            cdsTmp.setValue("BalanceNum_", balanceNum);
            // Only one of BGNum_ and DANum_ is nonzero. A positive balance goes to BGNum_; a zero
            // or negative balance puts reqNum into DANum_, which is 0 when the balance is exactly
            // 0.
            if (cdsTmp.getDouble("BalanceNum_") > 0)
                cdsTmp.setValue("BGNum_", balanceNum);
            else
                cdsTmp.setValue("DANum_", reqNum);
            // 显示【含税单价】
            if (showInUP) {
                double inUP = cdsTmp.getDouble("InUP_");
                // Parts with Classify_ 1 get a price-range text built from Option_; other parts
                // show the plain InUP_ value.
                if (cdsTmp.getInt("Classify_") == 1) {
                    String goodUP = SelectProduct_forOrd.buildRangePrice(cdsTmp.getString("Option_"), "InUP_");
                    cdsTmp.setValue("GoodUP_", goodUP);
                } else {
                    cdsTmp.setValue("GoodUP_", inUP);
                }
                cdsTmp.setValue("Discount_", discount);
                // The supplier discount scales the unit price. Example: InUP_ 12.5 with discount
                // 0.85 gives 10.625.
                cdsTmp.setValue("OriUP_", Utils.roundTo(inUP * discount, -4));
            }

        }
        return cdsTmp.setState(1);
    }

    /**
     * 获取当月出库数
     */
    private double getCurrentMonthBCNum(MysqlQuery ds, String partCode) {
        // The shared query object still holds the previous part's SQL, so it is cleared first.
        ds.clear();
        ds.add("select sum(b.num_) as OutNum from %s h", "outbound_h");
        ds.add("inner join %s b on h.corp_no_=b.corp_no_ and h.tb_no_=b.tb_no_", "outbound_b");
        // The range covers the current calendar month from its first to its last day; both header
        // and line must be final.
        ds.add("where b.corp_no_='%s' and b.part_code_='%s' and h.tb_date_ between '%s' and '%s'",
                this.getCorpNo(), partCode, new Datetime().toMonthBof().getDate(), new Datetime().toMonthEof().getDate());
        ds.add("and b.final_=1 and h.final_=1");
        ds.openReadonly();
        return ds.getDouble("OutNum");
    }

    // 订单详细资料，清单
    public boolean BalanceOrdDetail() throws ParseException, DataValidateException {
        // Lists unfinished order lines for one part, dated from the initial accounting year-month
        // onward.
        DataRow head = this.dataIn().head();
        String IniYearMonth = AccInitYearMonth.getYearMonth(this);
        String PartCode = head.getString("PartCode_");
        // An empty part code is rejected before any query runs.
        if ("".equals(PartCode))
            throw new DataValidateException("错误的调用方式：料号不允许为空！");
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byParam(String.format("H.TBDate_>='%s'", new Datetime(IniYearMonth).getDate()));
        f.byField("B.Final_", true);
        f.byField("B.Finish_", 0);
        f.byField("B.PartCode_", PartCode);
        // Together with Finish_ 0, this keeps lines not yet fully shipped.
        f.byParam("B.Num_<>B.OutNum_");
        f.add("select B.*, H.* from %s B ", "OrdB");
        f.add("inner join %s H on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "OrdH");
        f.open();
        // An empty result still returns true; nothing is appended to the output.
        if (f.dataSet().eof())
            return true;
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 销售记录
    public boolean BalanceOutDetail() throws DataValidateException {
        DataRow head = this.dataIn().head();

        // Only the begin date is checked; the end date is read whether or not it was supplied.
        if (head.hasValue("Sale_BeginDate")) {
            Datetime Sale_BeginDate = head.getFastDate("Sale_BeginDate");
            Datetime Sale_EndDate = head.getFastDate("Sale_EndDate");
            // 取出销售量
            String PartCode = head.getString("PartCode_");
            if ("".equals(PartCode))
                throw new DataValidateException("错误的调用方式：料号不允许为空！");
            // Final TranB1 lines and then final TranB2 lines in the date range are appended one
            // after the other into the same output.
            BuildQuery f1 = new BuildQuery(this);
            f1.byField("H.CorpNo_", this.getCorpNo());
            f1.byBetween("H.TBDate_", Sale_BeginDate, Sale_EndDate);
            f1.byField("B.Final_", true);
            f1.byField("B.PartCode_", PartCode);
            f1.add("select B.*, H.* from %s B ", "TranB1B");
            f1.add("inner join %s H on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB1H");
            f1.open();
            if (!f1.dataSet().eof()) {
                this.dataOut().appendDataSet(f1.dataSet());
            }
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("H.CorpNo_", this.getCorpNo());
            f2.byBetween("H.TBDate_", Sale_BeginDate, Sale_EndDate);
            f2.byField("B.Final_", true);
            f2.byField("B.PartCode_", PartCode);
            f2.add("select B.*, H.* from %s B ", "TranB2B");
            f2.add("inner join %s H on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "TranB2H");
            f2.open();
            if (!f2.dataSet().eof()) {
                this.dataOut().appendDataSet(f2.dataSet());
            }
        } else
            throw new DataValidateException("未设置销售期间！");
        return true;
    }

    // 采购在途，清单
    public boolean BalancePurDetail() throws ParseException, DataValidateException {
        DataRow head = this.dataIn().head();
        String IniYearMonth = AccInitYearMonth.getYearMonth(this);
        String PartCode = head.getString("PartCode_");
        if ("".equals(PartCode))
            throw new DataValidateException("错误的调用方式：料号不允许为空！");
        BuildQuery f = new BuildQuery(this);
        f.byField("H.CorpNo_", this.getCorpNo());
        f.byParam(String.format("H.TBDate_>='%s'", new Datetime(IniYearMonth).getDate()));
        f.byField("B.Final_", true);
        f.byField("B.Finish_", 0);
        f.byField("B.PartCode_", PartCode);
        // Together with Finish_ 0, this keeps purchase lines not yet fully received.
        f.byParam("B.Num_<>B.InNum_");
        f.add("select B.*, H.* from %s B ", "PurB");
        f.add("inner join %s H on H.CorpNo_=B.CorpNo_ and H.TBNo_=B.TBNo_", "PurH");
        f.open();
        if (f.dataSet().eof()) {
            return true;
        }
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Lists parts with stock figures and, through a left join, one row per BOM child (LPartCode =
     * parent code). It then computes remaining stock and a requirement for each output row.
     */
    public boolean searchMaterial() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("p.CorpNo_", this.getCorpNo());
        f.byParam("p.Used_<2");
        if (headIn.hasValue("Class1_"))
            f.byField("p.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("p.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("p.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("SearchText_")) {
            // byLink matches the search text against several columns at once; SearchText2_ does
            // the same on the child part columns.
            f.byLink(new String[]{"p.Code_", "p.Desc_", "p.Spec_", "p.PYCode_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("SearchText2_")) {
            f.byLink(new String[]{"s.PartCode_", "s.Desc_", "s.Spec_"}, headIn.getString("SearchText2_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        } else
            f.setMaximum(100);
        f.add("select p.Code_,p.Desc_,p.Spec_,ps.Stock_,ps.WarnNum_,ps.MaxStock_,ps.OrdNum_,ps.PlanNum_,ps.PurNum_,");
        f.add("ps.MakeNum_,p.BoxPurchase_,p.BoxNum_,s.PartCode_,s.Desc_ as SDesc,s.Spec_ as SSpec,s.Stock_ as SStock,");
        f.add("s.PlanNum_ as SPlanNum,s.PurNum_ as SPurNum,s.MakeNum_ as SMakeNum,s.OrdNum_ as SOrdNum");
        f.add("from %s p", "PartInfo");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and p.Code_=ps.Code_", "PartStock");
        // Because this is a left join, parts without a final BOM still appear, with empty S
        // columns.
        f.add("left join (select l1.CorpNo_,l1.PartCode_ as LPartCode,b.PartCode_,p.Desc_,p.Spec_,ps.Stock_,");
        f.add("ps.PlanNum_,ps.PurNum_,ps.MakeNum_,ps.OrdNum_ from %s l1", "BOML1");
        f.add("inner join %s b on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOMB");
        f.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        f.add("inner join %s ps on p.CorpNo_=ps.CorpNo_ and ps.Code_=p.Code_", "PartStock");
        f.add("where l1.CorpNo_='%s' and l1.Final_=1)s on s.CorpNo_=p.CorpNo_ and s.LPartCode=p.Code_", this.getCorpNo());
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        while (this.dataOut().fetch()) {
            // Parent and child figures are combined: stock + production + purchases − orders −
            // plans. Example: parent 10+0+5−12−0 with child 4+0+0−0−2 gives 5.
            double remainStock = this.dataOut().getDouble("Stock_") + this.dataOut().getDouble("SStock")
                    + this.dataOut().getDouble("MakeNum_") + this.dataOut().getDouble("SMakeNum")
                    + this.dataOut().getDouble("PurNum_") + this.dataOut().getDouble("SPurNum")
                    - this.dataOut().getDouble("OrdNum_") - this.dataOut().getDouble("SOrdNum")
                    - this.dataOut().getDouble("PlanNum_") - this.dataOut().getDouble("SPlanNum");
            this.dataOut().setValue("RemainStock", remainStock);
            double reqNum = 0;
            // Unlike in Search, the requirement triggers when the remaining stock is below the
            // warning level and equals MaxStock_ minus the remaining stock. Example: 50−5 = 45, or
            // 40 after rounding down to boxes of 8.
            if (remainStock < this.dataOut().getDouble("WarnNum_")) {
                reqNum = this.dataOut().getDouble("MaxStock_") - remainStock;
                if (this.dataOut().getBoolean("BoxPurchase_")) {
                    double boxNum = this.dataOut().getDouble("BoxNum_");
                    if (boxNum > 1) {
                        if (this.dataOut().getDouble("MaxStock_") != 0)
                            reqNum = Utils.trunc(reqNum / boxNum) * boxNum;
                        else
                            reqNum = Utils.ceil(reqNum / boxNum) * boxNum;
                    }
                }
            }
            this.dataOut().setValue("ReqNum", reqNum);
            // The threshold key here is DANum_, not daNum as in Search; rows at or under it are
            // deleted.
            if (headIn.hasValue("DANum_"))
                if (reqNum <= headIn.getDouble("DANum_"))
                    this.dataOut().delete();
        }
        return true;
    }

    /**
     * Plugin contract loaded by PluginsFactory inside Search. Search_addWhere runs before the from
     * clause, Search_addJoin after the PartStock join, and Search_addField once per kept row.
     */
    public interface TAppStockBalance_SearchImpl extends PluginsImpl {
        void Search_addWhere(BuildQuery build, DataRow headIn);

        void Search_addJoin(BuildQuery build);

        void Search_addField(IHandle handle, MysqlQuery ds);
    }
}
