package site.obvoro.stock.lotNo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.stock.lotNo.ILotNoImpl;

/**
 * Queries of the lots (批号): t_lotno_total holds a lot's totals, t_lotno_detail its movements
 * (Type_ 0 in, 1 out; only effective rows, Final_, count). A lot's grade (Reject_) and cause
 * (Cause_) stand in its box row (t_proday_detail).
 */
@Component
@Scope("prototype")
public class SvrLotNo extends CustomService {

    // a lot's expiry: its production date plus the product's warranty days, when it has some
    private static final String EXPIRATION = "case when pi.WarrantyDay_>0 then date_add(t.ProductionDate_,interval pi.WarrantyDay_ day) end";

    /**
     * The lots: PartCode_, Desc_, Spec_, Unit_, LotNo_, FirstInDate_, FirstInNo_, LastOutDate_,
     * LastOutNo_, InNum_, OutNum_, SurplusNum_, Reject_, Cause_. Search: SearchText_, Desc_,
     * Spec_, LotNo_, Class1_..3_, Reject_, CWCode_ (then the numbers are that warehouse's),
     * Stock_ (true: SurplusNum_ not zero), MaxRecord_.
     */
    public boolean searchLotNoTotal() {
        dataOut().appendDataSet(openLots(dataIn().head(), false));
        return true;
    }

    /**
     * The lots with their dates: the fields of searchLotNoTotal and ProductionDate_,
     * WarrantyDay_, ExpirationTime_. Search as searchLotNoTotal but for Stock_, and
     * FirstInDate_From/To, WarrantyDay (0 expired, n expiring within n days), Stock_From/To
     * (range of SurplusNum_).
     */
    public boolean commodityValidity() {
        dataOut().appendDataSet(openLots(dataIn().head(), true));
        return true;
    }

    private MysqlQuery openLots(DataRow headIn, boolean validity) {
        boolean byCW = headIn.hasValue("CWCode_");
        String in = byCW ? "w.InNum_" : "t.InNum_";
        String out = byCW ? "w.OutNum_" : "t.OutNum_";
        String surplus = String.format("(%s-%s)", in, out);
        MysqlQuery query = new MysqlQuery(this);
        query.add("select t.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,t.LotNo_,t.FirstInDate_,t.FirstInNo_,");
        query.add("t.LastOutDate_,t.LastOutNo_,%s as InNum_,%s as OutNum_,%s as SurplusNum_,pd.Reject_,pd.Cause_",
                in, out, surplus);
        if (validity)
            query.add(",t.ProductionDate_,pi.WarrantyDay_,%s as ExpirationTime_", EXPIRATION);
        query.add("from %s t", "t_lotno_total");
        query.add("inner join %s pi on pi.CorpNo_=t.CorpNo_ and pi.Code_=t.PartCode_", "PartInfo");
        query.add("left join %s pd on pd.CorpNo_=t.CorpNo_ and pd.PartCode_=t.PartCode_ and pd.LotNo_=t.LotNo_",
                "t_proday_detail");
        if (byCW) {
            query.add("inner join (select PartCode_,LotNo_,sum(if(Type_=0,Num_,0)) as InNum_,");
            query.add("sum(if(Type_=1,Num_,0)) as OutNum_ from %s", "t_lotno_detail");
            query.add("where CorpNo_=? and CWCode_=? and Final_=1 group by PartCode_,LotNo_) w");
            query.add("on w.PartCode_=t.PartCode_ and w.LotNo_=t.LotNo_");
            query.sql().addParams(List.of(getCorpNo(), headIn.getString("CWCode_")));
        }
        Conditions where = new Conditions().add("t.CorpNo_=?", getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_") + "%";
            where.add("(pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ? or pi.Barcode_ like ? or t.LotNo_ like ?)",
                    text, text, text, text, text);
        }
        where.like("pi.Desc_", headIn, "Desc_").like("pi.Spec_", headIn, "Spec_").like("t.LotNo_", headIn, "LotNo_");
        where.eq("pi.Class1_", headIn, "Class1_").eq("pi.Class2_", headIn, "Class2_").eq("pi.Class3_", headIn, "Class3_");
        where.eq("pd.Reject_", headIn, "Reject_");
        if (!validity) {
            if (headIn.getBoolean("Stock_"))
                where.add(surplus + "<>0");
        } else {
            if (headIn.hasValue("FirstInDate_From"))
                where.add("t.FirstInDate_>=?", headIn.getFastDate("FirstInDate_From"));
            if (headIn.hasValue("FirstInDate_To"))
                where.add("t.FirstInDate_<=?", headIn.getFastDate("FirstInDate_To"));
            if (headIn.hasValue("WarrantyDay")) {
                int days = Utils.strToIntDef(headIn.getString("WarrantyDay"), 0);
                if (days == 0)
                    where.add(EXPIRATION + "<curdate()");
                else
                    where.add(EXPIRATION + ">=curdate()").add(EXPIRATION + "<=date_add(curdate(),interval ? day)", days);
            }
            if (headIn.hasValue("Stock_From"))
                where.add(surplus + ">=?", headIn.getDouble("Stock_From"));
            if (headIn.hasValue("Stock_To"))
                where.add(surplus + "<=?", headIn.getDouble("Stock_To"));
        }
        where.addTo(query);
        query.add("order by t.PartCode_,t.LotNo_");
        if (headIn.hasValue("MaxRecord_"))
            query.sql().setMaximum(headIn.getInt("MaxRecord_"));
        return query.open();
    }

    /**
     * The movements of the lot LotNo_ of the product PartCode_: PartCode_, Desc_, Spec_, TBDate_,
     * TBNo_, Type_, CWCode_, Num_, UsedNum_, RemainNum (what is left of a receipt), SrcNo_.
     */
    public boolean searchLotNoDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select d.PartCode_,pi.Desc_,pi.Spec_,d.TBDate_,d.TBNo_,d.Type_,d.CWCode_,d.Num_,d.UsedNum_,");
        query.add("if(d.Type_=0,d.Num_-d.UsedNum_,0) as RemainNum,d.SrcNo_ from %s d", "t_lotno_detail");
        query.add("inner join %s pi on pi.CorpNo_=d.CorpNo_ and pi.Code_=d.PartCode_", "PartInfo");
        query.addWhere().eq("d.CorpNo_", getCorpNo()).eq("d.PartCode_", headIn.getString("PartCode_"))
                .eq("d.LotNo_", headIn.getString("LotNo_")).eq("d.Final_", true).build();
        query.add("order by d.TBDate_,d.UID_");
        dataOut().appendDataSet(query.open());
        return true;
    }

    /**
     * The movements of lots with the document's partner: ShortName_ (supplier, customer or
     * department), TBNo_, TBDate_, PartCode_, Desc_, Spec_, Unit_, LotNo_, Num_, CWCode_, Type_,
     * Reject_, JTS_, Cause_. Search: startDate_, endDate_, partClass1_..3_, TBNo_, Desc_, Spec_,
     * LotNo_, Reject_, TB_ (kind of document), CWCode_, ShortName_, ManageNo_, MaxRecord_.
     */
    public boolean lotNodetailed() {
        DataRow headIn = dataIn().head();
        String partner = "coalesce(s.ShortName_,c1.ShortName_,c2.ShortName_,dp.Name_,'')";
        String manageNo = "coalesce(ha.ManageNo_,hb1.ManageNo_,hb2.ManageNo_,hc.ManageNo_,hb3.ManageNo_,hd.ManageNo_)";
        MysqlQuery query = new MysqlQuery(this);
        query.add("select %s as ShortName_,d.TBNo_,d.TBDate_,d.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,d.LotNo_,", partner);
        query.add("d.Num_,d.CWCode_,d.Type_,pd.Reject_,pd.JTS_,pd.Cause_ from %s d", "t_lotno_detail");
        query.add("inner join %s pi on pi.CorpNo_=d.CorpNo_ and pi.Code_=d.PartCode_", "PartInfo");
        query.add("left join %s pd on pd.CorpNo_=d.CorpNo_ and pd.PartCode_=d.PartCode_ and pd.LotNo_=d.LotNo_",
                "t_proday_detail");
        // the document's head: purchases, sales, returns, stock documents, transfers, assemblies
        String[][] heads = { { "ha", "TranA2H" }, { "hb1", "TranB1H" }, { "hb2", "TranB2H" }, { "hc", "TranC2H" },
                { "hb3", "TranB3H" }, { "hd", "TranD2H" } };
        for (String[] head : heads)
            query.add("left join %s %s on %2$s.CorpNo_=d.CorpNo_ and %2$s.TBNo_=d.TBNo_", head[1], head[0]);
        query.add("left join %s s on s.CorpNo_=ha.CorpNo_ and s.Code_=ha.SupCode_", "supinfo");
        query.add("left join %s c1 on c1.CorpNo_=hb1.CorpNo_ and c1.Code_=hb1.CusCode_", "cusinfo");
        query.add("left join %s c2 on c2.CorpNo_=hb2.CorpNo_ and c2.Code_=hb2.CusCode_", "cusinfo");
        query.add("left join %s dp on dp.CorpNo_=d.CorpNo_ and dp.Code_=coalesce(hc.DeptCode_,hb3.DeptCode_,hd.DeptCode_)",
                "Dept");
        Conditions where = new Conditions().add("d.CorpNo_=?", getCorpNo()).add("d.Final_=1");
        if (headIn.hasValue("startDate_"))
            where.add("d.TBDate_>=?", headIn.getFastDate("startDate_"));
        if (headIn.hasValue("endDate_"))
            where.add("d.TBDate_<=?", headIn.getFastDate("endDate_"));
        where.eq("pi.Class1_", headIn, "partClass1_").eq("pi.Class2_", headIn, "partClass2_")
                .eq("pi.Class3_", headIn, "partClass3_");
        where.like("d.TBNo_", headIn, "TBNo_").like("pi.Desc_", headIn, "Desc_").like("pi.Spec_", headIn, "Spec_")
                .like("d.LotNo_", headIn, "LotNo_").eq("pd.Reject_", headIn, "Reject_").eq("d.CWCode_", headIn, "CWCode_")
                .like(partner, headIn, "ShortName_").like(manageNo, headIn, "ManageNo_");
        if (headIn.hasValue("TB_"))
            where.add("d.TBNo_ like ?", headIn.getString("TB_") + "%");
        where.addTo(query);
        query.add("order by d.TBDate_,d.TBNo_,d.UID_");
        if (headIn.hasValue("MaxRecord_"))
            query.sql().setMaximum(headIn.getInt("MaxRecord_"));
        dataOut().appendDataSet(query.open());
        return true;
    }

    /**
     * The stock of the lots by customer: a lot belongs to the customer of the confirmed order
     * (OrdH, Status_ 1) whose ManageNo_ is the lot number. CusCode_, CusName_, SalesCode_,
     * SalesName_, Stock_; search CusCode_, MaxRecord_.
     */
    public boolean cusStockTotal() {
        DataRow headIn = dataIn().head();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select o.CusCode_,ifnull(c.ShortName_,o.CusCode_) as CusName_,o.SalesCode_,");
        query.add("sum(t.InNum_-t.OutNum_) as Stock_ from %s t", "t_lotno_total");
        query.add("inner join %s o on o.CorpNo_=t.CorpNo_ and o.ManageNo_=t.LotNo_ and o.Status_=1", "OrdH");
        query.add("left join %s c on c.CorpNo_=o.CorpNo_ and c.Code_=o.CusCode_", "cusinfo");
        Conditions where = new Conditions().add("t.CorpNo_=?", getCorpNo()).eq("o.CusCode_", headIn, "CusCode_");
        where.addTo(query);
        query.add("group by o.CusCode_,c.ShortName_,o.SalesCode_ order by o.CusCode_,o.SalesCode_");
        if (headIn.hasValue("MaxRecord_"))
            query.sql().setMaximum(headIn.getInt("MaxRecord_"));
        query.open();
        while (query.fetch())
            query.setValue("SalesName_", UserList.getName(query.getString("SalesCode_")));
        dataOut().appendDataSet(query);
        return true;
    }

    /**
     * The lines of document TBNo_ whose products are kept by lots, with the document's date and
     * the lots the document has chosen for the line's product (Num: their quantity, LotNos: their
     * numbers): Table names the document's tables without their H/B end ("tranc2" stands for
     * TranC2H and TranC2B).
     */
    public boolean getLotData() throws DataValidateException {
        dataOut().appendDataSet(openLines(dataIn().head()));
        return true;
    }

    private MysqlQuery openLines(DataRow headIn) throws DataValidateException {
        String table = headIn.getString("Table");
        DataValidateException.stopRun("单据表不允许为空！", !table.matches("(?i)tran[a-z][0-9]"));
        String tables = "Tran" + table.substring(4).toUpperCase();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select b.*,h.TBDate_,ifnull(l.Num,0) as Num,ifnull(l.LotNos,'') as LotNos from %s b", tables + "B");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", tables + "H");
        query.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        query.add("left join (select PartCode_,sum(Num_) as Num,group_concat(distinct LotNo_ order by LotNo_) as LotNos");
        query.add("from %s where CorpNo_=? and TBNo_=? group by PartCode_) l on l.PartCode_=b.PartCode_",
                "t_lotno_detail");
        query.sql().addParams(List.of(getCorpNo(), headIn.getString("TBNo_")));
        query.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", headIn.getString("TBNo_"))
                .eq("pi.UseLotNumber_", true).build();
        query.add("order by b.It_");
        return query.open();
    }

    /**
     * Chooses the lots of the lines of document TBNo_ whose products are kept by lots (Table as
     * getLotData takes it) and records them by the document's lot handling (LotNo_<TB>.save), in
     * place of those chosen before. A line takes the lot given for it in the records (It_, LotNo_),
     * else its own LotNo_, else, going out, any lot of its warehouse. Type_ true: the lines take the
     * lot out of its receipts, oldest first, from what is left of each; false: they bring back what
     * went out of them. When a lot named holds less than the line, the rest stays on its last
     * receipt, so that the lot handling refuses the document when it takes effect.
     */
    public boolean autoSelectLotNo() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        boolean out = headIn.getBoolean("Type_");
        MysqlQuery lines = openLines(headIn);
        ILotNoImpl bean = (ILotNoImpl) Application.getBean(this, "LotNo_" + tbNo.substring(0, 2));
        // quantity by product`lot`receipt`warehouse, and what each receipt (UID_) gave
        Map<String, Double> chosen = new LinkedHashMap<>();
        Map<Long, Double> taken = new HashMap<>();
        FastDate tbDate = null;
        while (lines.fetch()) {
            tbDate = lines.getFastDate("TBDate_");
            String partCode = lines.getString("PartCode_");
            String cwCode = lines.getString("CWCode_");
            String lotNo = dataIn().locate("It_", lines.getInt("It_")) ? dataIn().getString("LotNo_")
                    : lines.getString("LotNo_");
            DataValidateException.stopRun(String.format("商品 %s 的批号不允许为空！", partCode), !out && Utils.isEmpty(lotNo));
            MysqlQuery receipts = openReceipts(partCode, cwCode, lotNo);
            DataValidateException.stopRun(String.format("批号 %s 在仓别 %s 没有入库记录！", lotNo, cwCode),
                    !Utils.isEmpty(lotNo) && receipts.eof());
            double need = lines.getDouble("Num_");
            while (need > 0 && receipts.fetch()) {
                long uid = ((Number) receipts.getValue("UID_")).longValue();
                double left = (out ? receipts.getDouble("Num_") - receipts.getDouble("UsedNum_")
                        : receipts.getDouble("UsedNum_")) - taken.getOrDefault(uid, 0d);
                if (Utils.roundTo(left, -4) <= 0)
                    continue;
                double num = Math.min(left, need);
                taken.merge(uid, num, Double::sum);
                chosen.merge(String.join("`", partCode, receipts.getString("LotNo_"), receipts.getString("TBNo_"), cwCode),
                        num, Double::sum);
                need = Utils.roundTo(need - num, -4);
            }
            if (need > 0 && !Utils.isEmpty(lotNo)) {
                DataRow last = receipts.records().get(receipts.size() - 1);
                chosen.merge(String.join("`", partCode, lotNo, last.getString("TBNo_"), cwCode), need, Double::sum);
            }
        }
        bean.delete(this, tbNo);
        for (Map.Entry<String, Double> item : chosen.entrySet()) {
            String[] key = item.getKey().split("`", -1);
            bean.save(tbNo, key[1], tbDate, key[0], item.getValue(), key[3], key[2]);
        }
        return true;
    }

    /**
     * The effective receipts of the product in the warehouse (of the lot, when one is named),
     * oldest first: those with no source, and the returns that are their own source.
     */
    private MysqlQuery openReceipts(String partCode, String cwCode, String lotNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select UID_,LotNo_,TBNo_,Num_,UsedNum_ from %s", "t_lotno_detail");
        SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", partCode).eq("CWCode_", cwCode)
                .eq("Type_", 0).eq("Final_", true);
        if (!Utils.isEmpty(lotNo))
            where.eq("LotNo_", lotNo);
        where.build();
        query.add("and (SrcNo_='' or SrcNo_=TBNo_) order by TBDate_,UID_");
        return query.open();
    }

    /**
     * The stock of the lots in warehouse CWCode_, with their product: PartCode_ (and Code_),
     * Brand_, Desc_, Spec_, Unit_, UPControl_, InUP_, CostUP_, Remark_, LotNo_, Stock (the lot's
     * stock there), TBNo_ (its first receipt), Reject_, Cause_. One lot: PartCode_ and LotNo.
     * Search: SearchText_, Desc_, Spec_, LotNo_, Brand_, PartClass_ (Class1_->Class2_->Class3_),
     * Reject_, Stock (only lots with stock).
     */
    public boolean importLotNo() {
        DataRow headIn = dataIn().head();
        String stock = "sum(if(d.Type_=0,d.Num_,-d.Num_))";
        MysqlQuery query = new MysqlQuery(this);
        query.add("select pi.Code_ as PartCode_,pi.Code_,pi.Brand_,pi.Desc_,pi.Spec_,pi.Unit_,pi.UPControl_,pi.InUP_,");
        query.add("pi.CostUP_,pi.Remark_,d.LotNo_,%s as Stock,t.FirstInNo_ as TBNo_,pd.Reject_,pd.Cause_", stock);
        query.add("from %s d", "t_lotno_detail");
        query.add("inner join %s pi on pi.CorpNo_=d.CorpNo_ and pi.Code_=d.PartCode_", "PartInfo");
        query.add("left join %s t on t.CorpNo_=d.CorpNo_ and t.PartCode_=d.PartCode_ and t.LotNo_=d.LotNo_",
                "t_lotno_total");
        query.add("left join %s pd on pd.CorpNo_=d.CorpNo_ and pd.PartCode_=d.PartCode_ and pd.LotNo_=d.LotNo_",
                "t_proday_detail");
        Conditions where = new Conditions().add("d.CorpNo_=?", getCorpNo()).add("d.Final_=1")
                .eq("d.CWCode_", headIn, "CWCode_").eq("d.PartCode_", headIn, "PartCode_").eq("d.LotNo_", headIn, "LotNo");
        if (headIn.hasValue("SearchText_")) {
            String text = "%" + headIn.getString("SearchText_") + "%";
            where.add("(pi.Code_ like ? or pi.Desc_ like ? or pi.Spec_ like ? or pi.Barcode_ like ? or d.LotNo_ like ?)",
                    text, text, text, text, text);
        }
        where.like("pi.Desc_", headIn, "Desc_").like("pi.Spec_", headIn, "Spec_").like("d.LotNo_", headIn, "LotNo_")
                .eq("pi.Brand_", headIn, "Brand_").eq("pd.Reject_", headIn, "Reject_");
        if (headIn.hasValue("PartClass_")) {
            String[] classes = headIn.getString("PartClass_").split("->");
            for (int i = 0; i < classes.length && i < 3; i++)
                where.add("pi.Class" + (i + 1) + "_=?", classes[i]);
        }
        where.addTo(query);
        query.add("group by pi.Code_,d.LotNo_,t.FirstInNo_,pd.Reject_,pd.Cause_");
        if (headIn.getBoolean("Stock"))
            query.add("having %s<>0", stock);
        query.add("order by pi.Code_,d.LotNo_");
        dataOut().appendDataSet(query.open());
        return true;
    }

    /** The stock of the lot of the product in the warehouse (its effective movements). */
    public static double getLotNoStock(IHandle handle, String cwCode, String partCode, String lotNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select ifnull(sum(if(Type_=0,Num_,-Num_)),0) as Stock_ from %s", "t_lotno_detail");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("CWCode_", cwCode).eq("PartCode_", partCode)
                .eq("LotNo_", lotNo).eq("Final_", true).build();
        return query.open().getDouble("Stock_");
    }

    /**
     * The receipts of the line's lot (PartCode_, LotNo_, CWCode_) with what is left of each (Num_),
     * oldest first: the sources a line taking the lot out is drawn from (TBNo_).
     */
    public static DataSet searchSrcNo(IHandle handle, DataRow line) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select TBNo_,TBDate_,Num_-UsedNum_ as Num_ from %s", "t_lotno_detail");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", line.getString("PartCode_"))
                .eq("LotNo_", line.getString("LotNo_")).eq("CWCode_", line.getString("CWCode_")).eq("Type_", 0)
                .eq("Final_", true).build();
        query.add("and Num_-UsedNum_>0 order by TBDate_,UID_");
        return query.open();
    }

    /** Conditions joined by "and", their values sent as parameters. */
    private static class Conditions {
        private final List<String> texts = new ArrayList<>();
        private final List<Object> params = new ArrayList<>();

        Conditions add(String text, Object... values) {
            texts.add(text);
            params.addAll(List.of(values));
            return this;
        }

        /** field equals the head's value, when it has one. */
        Conditions eq(String field, DataRow headIn, String name) {
            return headIn.hasValue(name) ? add(field + "=?", headIn.getString(name)) : this;
        }

        /** field contains the head's value, when it has one. */
        Conditions like(String field, DataRow headIn, String name) {
            return headIn.hasValue(name) ? add(field + " like ?", "%" + headIn.getString(name) + "%") : this;
        }

        void addTo(MysqlQuery query) {
            query.add("where " + String.join(" and ", texts));
            query.sql().addParams(params);
        }
    }

}
