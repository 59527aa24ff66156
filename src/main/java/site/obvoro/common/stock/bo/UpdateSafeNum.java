/*
 * Keeps a product's safety-stock limits in step in two tables. The caller must call init, then
 * setPartCode, then update; update reads the corp and user from the handle. update first checks
 * the product exists, then writes the warehouse's limits into this month's StockNum row, creating
 * that row if needed. Only after that post does it total the month's rows into PartStock, so the
 * new limits are part of the totals.
 */
package site.obvoro.common.stock.bo;

import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;

/**
 * The safety stock of a product: per warehouse in this month's StockNum row (SafeStock_ lower,
 * UpSafeStock_ upper limit), and their sums over the warehouses in PartStock (WarnNum_, MaxStock_).
 */
public class UpdateSafeNum {
    /**
     * Stays null until init runs, so update needs init first.
     */
    private IHandle handle;
    /**
     * Set by setPartCode; update refuses an empty value before it runs any query.
     */
    private String partCode;

    public void init(IHandle handle) {
        this.handle = handle;
    }

    public void setPartCode(String partCode) {
        this.partCode = partCode;
    }

    /**
     * safeStock and upSafeStock are written exactly as given.
     */
    public void update(String cwCode, double safeStock, double upSafeStock) throws DataValidateException {
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        DataValidateException.stopRun("仓别不允许为空！", Utils.isEmpty(cwCode));
        // The current year-month as a number, so the YM_<=ym and YM_=ym conditions below compare
        // numbers.
        int ym = Integer.parseInt(new Datetime().getYearMonth());

        MysqlQuery part = new MysqlQuery(handle);
        part.add("select Code_ from %s", "PartInfo");
        part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        // Stops the update when the corp has no PartInfo row with this code.
        DataValidateException.stopRun(String.format("商品 %s 不存在！", partCode), part.open().eof());

        // this month's row; a new one opens with the stock of the latest month before
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "StockNum");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("CWCode_", cwCode).build();
        ds.add("and YM_<=?").sql().addParams(List.of(ym));
        ds.add("order by YM_ desc");
        // With YM_ in descending order, only the newest row up to this month is needed.
        ds.sql().setMaximum(1);
        ds.open();
        DataRow last = ds.eof() ? null : ds.current();
        // Example: the newest row is from an earlier month with Stock_ 30, so a row for ym opens
        // with InitStock_ 30, Stock_ 30 and that month's AvaiStock_. With no earlier row, all
        // three start at 0.
        if (last == null || last.getInt("YM_") != ym) {
            ds.append();
            ds.setValue("CorpNo_", handle.getCorpNo());
            ds.setValue("YM_", ym);
            ds.setValue("PartCode_", partCode);
            ds.setValue("CWCode_", cwCode);
            ds.setValue("InitStock_", last == null ? 0 : last.getDouble("Stock_"));
            ds.setValue("Stock_", last == null ? 0 : last.getDouble("Stock_"));
            ds.setValue("AvaiStock_", last == null ? 0 : last.getDouble("AvaiStock_"));
        }
        // ds now sits on either the existing row for this month or the one just appended, so the
        // limits go to that row.
        ds.setValue("SafeStock_", safeStock);
        ds.setValue("UpSafeStock_", upSafeStock);
        ds.setValue("UpdateUser_", handle.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();

        // the product's limits are the sums over the warehouses this month
        MysqlQuery sum = new MysqlQuery(handle);
        // Example: warehouse A has 10/50 and B has 5/20 this month, giving 15 and 70. A warehouse
        // with no row this month adds nothing.
        sum.add("select sum(SafeStock_) as SafeStock_,sum(UpSafeStock_) as UpSafeStock_ from %s", "StockNum");
        sum.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("YM_", ym).build();
        sum.open();

        MysqlQuery ps = new MysqlQuery(handle);
        ps.add("select * from %s", "PartStock");
        ps.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        ps.open();
        // A product without a PartStock row gets one, with creator fields and a new UpdateKey_.
        if (ps.eof()) {
            ps.append();
            ps.setValue("CorpNo_", handle.getCorpNo());
            ps.setValue("Code_", partCode);
            ps.setValue("AppUser_", handle.getUserCode());
            ps.setValue("AppDate_", new Datetime());
            ps.setValue("UpdateKey_", Utils.newGuid());
        }
        // sum has at least the row posted above, so these totals include this warehouse.
        ps.setValue("WarnNum_", sum.getDouble("SafeStock_"));
        ps.setValue("MaxStock_", sum.getDouble("UpSafeStock_"));
        ps.setValue("UpdateUser_", handle.getUserCode());
        ps.setValue("UpdateDate_", new Datetime());
        ps.post();
    }

}
