/*
 * Books one StockData change into the StockNum month rows of its part and warehouse, optionally
 * after checking the user's WHAccess grant. update locks every month row of that part and
 * warehouse, takes the opening values from the last month before the booked one, and adds the
 * change to the booked month's row, creating it when missing. It then carries the stock change
 * into each later month so their openings and closings stay chained.
 */
package site.obvoro.common.stock.bo;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import site.obvoro.common.core.other.IBook;

/**
 * The stock of each part per warehouse and month (StockNum). A month's row opens with the closing
 * stock of the month before (InitStock_) and closes with Stock_; a change booked in a month also
 * moves the rows of the months after it.
 */
public class StockDetailBook implements IBook {
    private boolean enableCWAccessCheck;

    /** With the check on, only warehouses granted to the user (WHAccess) may change. */
    public StockDetailBook setEnableCWAccessCheck(boolean enableCWAccessCheck) {
        this.enableCWAccessCheck = enableCWAccessCheck;
        return this;
    }

    @Override
    public void update(IHandle handle, String bookMonth, StockData data) throws DataValidateException {
        // a change of the ordered quantity moves no warehouse's stock
        if (data instanceof MrpNumStockData)
            return;
        if (enableCWAccessCheck) {
            checkAccess(handle, data.getCwCode());
        }
        // YM_ is compared as a number, so bookMonth must be digits such as "202405"; anything else
        // throws NumberFormatException before any query runs.
        int month = Integer.parseInt(bookMonth);
        double delta = data.getStock();

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", "StockNum");
        ds.addWhere()
                .eq("CorpNo_", handle.getCorpNo())
                .eq("PartCode_", data.getPartCode())
                .eq("CWCode_", data.getCwCode())
                .build();
        // The row lock makes concurrent bookings for the same part and warehouse wait their turn,
        // and the ascending order lets the loop below keep the latest earlier month as the
        // opening.
        ds.add("order by YM_ for update");
        ds.open();

        DataRow target = null;
        double initStock = 0;
        double initAvaiStock = 0;
        List<DataRow> later = new ArrayList<>();
        // Rows arrive oldest first, so initStock ends as the closing of the nearest earlier month:
        // rows 202402 Stock_ 10 and 202403 Stock_ 12, booked into 202405, give initStock 12 and no
        // later rows.
        for (DataRow row : ds.records()) {
            int ym = row.getInt("YM_");
            if (ym < month) {
                initStock = row.getDouble("Stock_");
                initAvaiStock = row.getDouble("AvaiStock_");
            } else if (ym == month) {
                target = row;
            } else {
                later.add(row);
            }
        }

        // A new month row opens at the earlier closing stock and available stock, so adding delta
        // below yields its own closing.
        if (target == null) {
            ds.append();
            target = ds.current();
            target.setValue("CorpNo_", handle.getCorpNo());
            target.setValue("YM_", month);
            target.setValue("PartCode_", data.getPartCode());
            target.setValue("CWCode_", data.getCwCode());
            target.setValue("InitStock_", initStock);
            target.setValue("Stock_", initStock);
            target.setValue("AvaiStock_", initAvaiStock);
            target.setValue("AdjuNum_", 0);
            target.setValue("AdjuAmount_", 0);
        }
        // The stock change moves both the closing and the available quantity; the other columns
        // only accumulate this change's counts and amounts.
        target.setValue("Stock_", target.getDouble("Stock_") + delta);
        target.setValue("AvaiStock_", target.getDouble("AvaiStock_") + delta);
        target.setValue("AdjuNum_", target.getDouble("AdjuNum_") + data.getAdjuNum());
        target.setValue("AdjuAmount_", target.getDouble("AdjuAmount_") + data.getAdjuAmount());
        target.setValue("ALNum_", target.getDouble("ALNum_") + data.getAlNum());
        target.setValue("ALAmount_", target.getDouble("ALAmount_") + data.getAlAmount());
        target.setValue("InNum_", target.getDouble("InNum_") + data.getInNum());
        target.setValue("InAmount_", target.getDouble("InAmount_") + data.getInAmount());
        target.setValue("OutNum_", target.getDouble("OutNum_") + data.getOutNum());
        target.setValue("OutAmount_", target.getDouble("OutAmount_") + data.getOutAmount());
        target.setValue("BRNum_", target.getDouble("BRNum_") + data.getBrNum());
        target.setValue("BRAmount_", target.getDouble("BRAmount_") + data.getBrAmount());
        target.setValue("AHNum_", target.getDouble("AHNum_") + data.getAhNum());
        target.setValue("AHAmount_", target.getDouble("AHAmount_") + data.getAhAmount());
        target.setValue("UpdateUser_", handle.getUserCode());
        target.setValue("UpdateDate_", new Datetime());
        ds.post(target);

        // Booking +5 into 202403 turns a 202404 row with InitStock_ 12 and Stock_ 15 into 17 and
        // 20. A change of counts or amounts alone leaves later months untouched.
        if (delta != 0) {
            for (DataRow row : later) {
                row.setValue("InitStock_", row.getDouble("InitStock_") + delta);
                row.setValue("Stock_", row.getDouble("Stock_") + delta);
                row.setValue("AvaiStock_", row.getDouble("AvaiStock_") + delta);
                row.setValue("UpdateUser_", handle.getUserCode());
                row.setValue("UpdateDate_", new Datetime());
                ds.post(row);
            }
        }
    }

    /**
     * One WHAccess row for this corp, user and warehouse is enough. Without one, this throws
     * before any StockNum row is read or locked.
     */
    private void checkAccess(IHandle handle, String cwCode) throws DataValidateException {
        BuildQuery f = new BuildQuery(handle);
        f.byField("CorpNo_", handle.getCorpNo());
        f.byField("UserCode_", handle.getUserCode());
        f.byField("CWCode_", cwCode);
        f.add("select CWCode_ from %s", "WHAccess");
        f.setMaximum(1);
        if (f.open().eof()) {
            throw new DataValidateException(String.format("您没有仓别 %s 的操作权限，不能变更其库存！", cwCode));
        }
    }

}
