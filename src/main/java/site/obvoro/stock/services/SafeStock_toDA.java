/*
 * Turns a list of product quantities into draft purchase orders, one per supplier, written in one
 * transaction. The first pass skips rows with zero or negative quantity. It loads each remaining
 * product, stamps the requested quantity onto it and files it under the product's supplier. An
 * unknown product code throws before anything is written, and a list with nothing left to buy
 * stops with a message. The second pass gives each supplier a new number and discount, writes the
 * priced lines and then a head holding their total. All orders are committed together at the end,
 * so a failure partway leaves none of them.
 */
package site.obvoro.stock.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.admin.options.CorpOption;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.bo.PartNotFindException;

/**
 * Makes purchase orders (采购单, DA: PurH/PurB) of the products chosen for their stock: one draft
 * order per main supplier of the products (PartInfo.SupCode_), in the default warehouse, at the
 * products' purchase price (InUP_) times the supplier's discount.
 */
public class SafeStock_toDA extends Handle {

    public SafeStock_toDA(IHandle handle) {
        super(handle);
    }

    /** dataIn: PartCode_ and ReqNum_ (the quantity to buy) per product; answers TBNo_, SupCode_ of each order made. */
    public DataSet execute(DataSet dataIn) throws ServiceException, DataException {
        // Insertion order keeps suppliers in the order they first appear, so orders are numbered
        // and returned in that order. A product listed twice in dataIn becomes two lines of the
        // same order.
        Map<String, List<DataRow>> bySup = new LinkedHashMap<>();
        for (DataRow item : dataIn.records()) {
            double num = item.getDouble("ReqNum_");
            if (num <= 0)
                continue;
            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", getCorpNo());
            f.byField("Code_", item.getString("PartCode_"));
            f.add("select Code_,Desc_,Spec_,Unit_,InUP_,SupCode_ from %s", "PartInfo");
            MysqlQuery part = f.open();
            if (part.eof())
                throw new PartNotFindException(item.getString("PartCode_"));
            // Num_ is not among the selected columns; it is set on the loaded row so the quantity
            // travels with the product into the second pass.
            part.setValue("Num_", num);
            // Products whose SupCode_ is empty or null share one group under that key.
            bySup.computeIfAbsent(part.getString("SupCode_"), key -> new ArrayList<>()).add(part.current());
        }
        DataValidateException.stopRun("没有需要采购的商品！", bySup.isEmpty());

        // One warehouse code fills both each line's CWCode_ and the head's WHCode_.
        String cwCode = CorpOption.getValue(this, new DefaultCWCode().getKey());
        DataSet result = new DataSet();
        try (Transaction tx = new Transaction(this)) {
            for (Map.Entry<String, List<DataRow>> sup : bySup.entrySet()) {
                String tbNo = BuildTBNo.CreateOfTB(this, TBType.DA);
                double discount = getDiscount(sup.getKey());
                // The number is new, so this opens an empty set of rows that append adds to.
                MysqlQuery body = open("PurB", tbNo);
                double total = 0;
                int it = 0;
                for (DataRow part : sup.getValue()) {
                    // For example, InUP_ 12.5 at discount 0.9 gives a unit price of 11.25, and 3
                    // units give an amount of 33.75. The total adds up the rounded amounts, so the
                    // head matches the sum of its lines.
                    double up = Utils.roundTo(part.getDouble("InUP_") * discount, -4);
                    double amount = Utils.roundTo(up * part.getDouble("Num_"), -2);
                    total += amount;
                    body.append();
                    body.setValue("CorpNo_", getCorpNo());
                    body.setValue("TBNo_", tbNo);
                    // Line numbers restart at 1 for each order.
                    body.setValue("It_", ++it);
                    body.setValue("PartCode_", part.getString("Code_"));
                    body.setValue("Desc_", part.getString("Desc_"));
                    body.setValue("Spec_", part.getString("Spec_"));
                    body.setValue("Unit_", part.getString("Unit_"));
                    body.setValue("CWCode_", cwCode);
                    body.setValue("Num_", part.getDouble("Num_"));
                    body.setValue("OriUP_", up);
                    body.setValue("OriAmount_", amount);
                    // New lines start with nothing received and are neither final nor finished.
                    body.setValue("InNum_", 0);
                    body.setValue("Final_", false);
                    body.setValue("Finish_", 0);
                    body.post();
                }
                // The head is written after the lines because TOriAmount_ needs the total from the
                // line loop.
                MysqlQuery head = open("PurH", tbNo);
                head.append();
                head.setValue("CorpNo_", getCorpNo());
                head.setValue("TB_", TBType.DA.name());
                head.setValue("TBNo_", tbNo);
                head.setValue("TBDate_", new FastDate());
                head.setValue("SupCode_", sup.getKey());
                head.setValue("WHCode_", cwCode);
                head.setValue("TOriAmount_", total);
                // Status_ 0 leaves the order a draft; the statistics service counts only Status_ 1
                // as confirmed.
                head.setValue("Status_", 0);
                head.setValue("AppUser_", getUserCode());
                head.setValue("AppDate_", new Datetime());
                head.setValue("UpdateUser_", getUserCode());
                head.setValue("UpdateDate_", new Datetime());
                head.post();
                result.append().setValue("TBNo_", tbNo).setValue("SupCode_", sup.getKey());
            }
            // One commit covers every supplier's order; if any step throws, this line is never
            // reached.
            tx.commit();
        }
        return result;
    }

    /**
     * Selects every column of the given table for this corp and document number.
     */
    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        return ds.open();
    }

    /** The supplier's discount on purchase prices; 1 when it has none. */
    private double getDiscount(String supCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        f.byField("Code_", supCode);
        f.add("select Discount_ from %s", "supinfo");
        MysqlQuery ds = f.open();
        // A stored zero counts the same as a missing supplier and gives 1, so a zero discount
        // never prices goods at nothing.
        return ds.eof() || ds.getDouble("Discount_") == 0 ? 1 : ds.getDouble("Discount_");
    }

}
