/*
 * Handles sales orders kept as an OrdH head with OrdB lines: it creates a draft order, moves an
 * order between draft and confirmed, and lists the confirmed lines still to ship. append and
 * update_status each work inside a Transaction, posting the head and every line before a single
 * commit at the end. Both read their rows through the private open, which filters on the caller's
 * CorpNo_ and the given TBNo_. In both, Final_ on the head and lines is set to match the new
 * Status_.
 */
package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.other.TBNoNotFindException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import site.obvoro.common.stock.bo.GetStockDetail;

/** Sales orders (销售订单, OD): OrdH and its lines OrdB. */
@Component
@Scope("prototype")
public class TAppTranOD extends CustomService {

    /** A new draft order of the head and lines given; answers TBNo_. */
    public boolean append() {
        DataRow headIn = dataIn().head();
        try (Transaction tx = new Transaction(this)) {
            // The number is made inside the transaction and before any row is posted, so the head
            // and all its lines share it.
            String tbNo = BuildTBNo.CreateOfTB(this, TBType.OD);
            // An empty number is passed here only to get a query on OrdH to append the new head
            // to.
            MysqlQuery head = open("OrdH", "");
            head.append();
            // The input head is copied first so that the fields set after it override anything the
            // caller sent for corp, kind, number, status and author.
            head.current().copyValues(headIn);
            head.setValue("CorpNo_", getCorpNo());
            head.setValue("TB_", TBType.OD.name());
            head.setValue("TBNo_", tbNo);
            head.setValue("Status_", 0);
            head.setValue("Final_", false);
            head.setValue("AppUser_", getUserCode());
            head.setValue("AppDate_", new Datetime());
            head.post();
            MysqlQuery body = open("OrdB", tbNo);
            // Each record of the input body becomes one line; with no records the order is saved
            // as a head alone.
            for (DataRow line : dataIn().records()) {
                body.append();
                body.current().copyValues(line);
                body.setValue("CorpNo_", getCorpNo());
                body.setValue("TBNo_", tbNo);
                body.setValue("Final_", false);
                body.post();
            }
            tx.commit();
            // The number is answered only after the commit; an exception before it leaves dataOut
            // without TBNo_.
            dataOut().head().setValue("TBNo_", tbNo);
        }
        return true;
    }

    /**
     * Confirms the order TBNo_ (Status_ 1: its lines then hold stock) or takes it back to draft
     * (Status_ 0); at the status it has, nothing changes.
     */
    public boolean update_status() throws DataValidateException, TBNoNotFindException {
        String tbNo = dataIn().head().getString("TBNo_");
        int status = dataIn().head().getInt("Status_");
        // Any status other than 0 or 1, for example 2, stops here before a transaction is opened.
        DataValidateException.stopRun(String.format("订单状态 %d 不正确！", status), status != 0 && status != 1);
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery head = open("OrdH", tbNo);
            if (head.eof())
                throw new TBNoNotFindException(tbNo);
            // Asking for the status the order already has, such as confirming a confirmed order,
            // returns true without posting or committing anything.
            if (head.getInt("Status_") == status)
                return true;
            head.edit();
            head.setValue("Status_", status);
            head.setValue("Final_", status == 1);
            head.post();
            MysqlQuery body = open("OrdB", tbNo);
            for (body.first(); !body.eof(); body.next()) {
                body.edit();
                body.setValue("Final_", status == 1);
                body.post();
            }
            tx.commit();
        }
        return true;
    }

    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        return ds.open();
    }

    /**
     * The lines of the confirmed orders still to be shipped, for taking into another document: Num_
     * is what is left to ship (OrdNum_ ordered, OutNum_ shipped), Stock the stock of the product in
     * the warehouse WHCode_. Search: TBDate_From/TBDate_To, TBNo_, CusCode_, WHCode_ (the orders'
     * warehouse).
     */
    public boolean SearchODInfo() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        f.byField("h.TB_", TBType.OD.name());
        f.byField("h.Status_", 1);
        // Only lines not finished and with quantity left are listed: Num_ 10 with OutNum_ 4
        // passes, while 10 with 10 is left out.
        f.byField("b.Finish_", 0);
        f.byParam("b.Num_>b.OutNum_");
        // TBDate_To is read only when TBDate_From is given.
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        for (String field : new String[] { "TBNo_", "CusCode_", "WHCode_" })
            if (headIn.hasValue(field))
                f.byField("h." + field, headIn.getString(field));
        // Num_ is replaced by what is left to ship: 10 ordered and 4 shipped gives OrdNum_ 10,
        // OutNum_ 4 and Num_ 6; SpareNum_ is worked out the same way from SpareOut_.
        f.add("select h.TBDate_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as OrdNum_,");
        f.add("b.OutNum_,b.Num_-b.OutNum_ as Num_,b.SpareNum_ as OrdSpareNum_,b.SpareNum_-b.SpareOut_ as SpareNum_,");
        f.add("b.GoodUP_,b.Discount_,b.OriUP_,b.OriAmount_,b.OutDate_,b.Remark_");
        f.add("from %s h inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH", "OrdB");
        f.setOrderText("order by h.TBDate_,b.TBNo_,b.It_");
        DataSet dataOut = dataOut();
        dataOut.appendDataSet(f.open());
        // Stock is looked up one line at a time, using the searched WHCode_ for every line.
        while (dataOut.fetch())
            dataOut.setValue("Stock",
                    GetStockDetail.getStockNum(this, dataOut.getString("PartCode_"), headIn.getString("WHCode_")));
        // The cursor is moved back to the first record after the loop, so the caller reads the
        // result from its start.
        dataOut.first();
        return true;
    }

}
