/*
 * Drives the stock count service directly: each test builds a DataSet of head and lines, calls a
 * TAppTranAE entry locally under a signed-in handle, and checks the service's message and the
 * stock rows in StockNum (per warehouse and month) and PartStock (per product). A count is
 * appended, may be modified, is confirmed with status 1, undone with 0 and voided with -1, and the
 * book figures are checked after each step against the StockTestBase fixture: P1 10 in W1 and 15
 * in total, P2 -3 in W1. An empty message means the service accepted the call.
 */
package site.obvoro.stock.ae;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.WebSession;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.stock.StockTestBase;

/** The stock count document (库存盘点单) through its service: its life, its refusals and the stock it books. */
class TAppTranAETest extends StockTestBase {
    /**
     * User T9000101 of the test corp; every service call except the clerk's in refusals runs under
     * it, and the sign-off test names the same user as flow user.
     */
    private final Handle admin = new Handle();

    @BeforeEach
    void data() {
        admin.setSession(new WebSession(CORP, "T9000101", "管理员", ""));
        db.update("insert into Dept (CorpNo_,Code_,Name_) values (?,'D01','仓管部')", CORP);
    }

    /** A new count of W1: P1 counted 8 (book 10), P2 counted 2 (book -3). */
    private String newCount() {
        DataSet dataIn = new DataSet();
        // An empty TBNo_ asks append for a new document; its number is read back from the answer's
        // head.
        dataIn.head().setValue("TBNo_", "").setValue("TBDate_", new FastDate()).setValue("DeptCode_", "D01")
                .setValue("WHCode_", "W1");
        line(dataIn, "P1", 10, 8);
        line(dataIn, "P2", -3, 2);
        ServiceSign svr = StockServices.TAppTranAE.append.callLocal(admin, dataIn);
        assertTrue(svr.isOk(), svr.message());
        return svr.dataOut().head().getString("TBNo_");
    }

    /**
     * Every line carries unit price 2; CurStock_ is the book figure the count was made against and
     * NewStock_ the counted one, so confirming books the difference, for P2 from -3 to 2 a gain of
     * 5.
     */
    private static void line(DataSet dataIn, String partCode, double curStock, double newStock) {
        dataIn.append().setValue("PartCode_", partCode).setValue("CurStock_", curStock).setValue("NewStock_", newStock)
                .setValue("OriUP_", 2);
    }

    /**
     * Returns the service's message for the status change, empty when accepted: 1 confirms, 0
     * undoes, -1 voids.
     */
    private String status(String tbNo, int status) {
        return StockServices.TAppTranAE.update_status.callLocal(admin, DataRow.of("TBNo_", tbNo, "Status_", status))
                .message();
    }

    private double stock(String partCode) {
        return db.queryForObject("select Stock_ from StockNum where CorpNo_=? and PartCode_=? and CWCode_='W1' and YM_=?",
                Double.class, CORP, partCode, YM);
    }

    /**
     * PartStock holds the product's total over all warehouses, 15 for P1 at setup.
     */
    private double total(String partCode) {
        return db.queryForObject("select Stock_ from PartStock where CorpNo_=? and Code_=?", Double.class, CORP, partCode);
    }

    @Test
    void lifeOfACount() {
        String tbNo = newCount();
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", tbNo).setValue("TBDate_", new FastDate()).setValue("DeptCode_", "D01")
                .setValue("WHCode_", "W1");
        line(dataIn, "P1", 10, 8);
        // The modify resends every line; P2 is now counted 4 instead of 2.
        line(dataIn, "P2", -3, 4);
        assertTrue(StockServices.TAppTranAE.modify.callLocal(admin, dataIn).isOk());
        DataSet doc = StockServices.TAppTranAE.download.callLocal(admin, DataRow.of("TBNo_", tbNo)).dataOut();
        assertEquals("仓管部", doc.head().getString("DeptName"));
        // Num_ of the second line is counted less book: 4 - (-3) = 7.
        assertEquals(7, doc.records().get(1).getDouble("Num_"));

        assertEquals("", status(tbNo, 1));
        // Confirming sets W1 to the counted figures and moves the totals by the same differences:
        // P1 15 + (8 - 10) = 13, P2 -3 + 7 = 4; one StockNumLog row with status 1 is written per
        // line.
        assertEquals(8, stock("P1"));
        assertEquals(4, stock("P2"));
        assertEquals(13, total("P1"));
        assertEquals(4, total("P2"));
        assertEquals(2, count("select count(*) from StockNumLog where CorpNo_=? and TBNo_=? and Status_=1", CORP, tbNo));

        // Undoing puts the book figures back; voiding is accepted only afterwards, since refusals
        // shows a confirmed count cannot be voided directly.
        assertEquals("", status(tbNo, 0));
        assertEquals(10, stock("P1"));
        assertEquals(-3, stock("P2"));
        assertEquals(15, total("P1"));
        assertEquals("", status(tbNo, -1));
        assertEquals(-1, count("select Status_ from TranC2H where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    @Test
    void historyOfTheCounts() {
        String tbNo = newCount();
        ServiceSign svr = new ServiceSign("TAppTranAE.searchHistoryAE").callLocal(admin, DataRow.of("DeptCode_", "D01"));
        assertTrue(svr.isOk(), svr.message());
        assertEquals(tbNo, svr.dataOut().getString("TBNo_"));
    }

    @Test
    void refusals() {
        // A count with no lines and no department is still appended, but confirming it is refused.
        DataSet empty = new DataSet();
        empty.head().setValue("TBNo_", "").setValue("TBDate_", new FastDate()).setValue("WHCode_", "W1");
        String emptyNo = StockServices.TAppTranAE.append.callLocal(admin, empty).dataOut().head().getString("TBNo_");
        assertEquals("单身记录为空，不允许确认单据！", status(emptyNo, 1));

        String tbNo = newCount();
        assertEquals("", status(tbNo, 1));
        assertEquals("不可以重复确认单据！", status(tbNo, 1));
        assertEquals("您不可以直接作废已生效的单据！", status(tbNo, -1));

        // A second user of the same corp, T9000102, is refused confirmation with the permission
        // message.
        Handle clerk = new Handle();
        clerk.setSession(new WebSession(CORP, "T9000102", "张三", ""));
        assertEquals("您没有库存盘点单生效权限，不允许生效！",
                StockServices.TAppTranAE.update_status.callLocal(clerk, DataRow.of("TBNo_", emptyNo, "Status_", 1)).message());
    }

    @Test
    void aConfirmedCountIsNotDeleted() {
        String tbNo = newCount();
        assertEquals("", status(tbNo, 1));
        assertEquals("已确认的单据不可以删除！",
                StockServices.TAppTranAE.delete.callLocal(admin, DataRow.of("TBNo_", tbNo)).message());
        // Both lines are still there after the refused delete.
        assertEquals(2, count("select count(*) from TranC2B where CorpNo_=? and TBNo_=?", CORP, tbNo));
    }

    @Test
    void bookStockChangedSinceCounted() {
        String tbNo = newCount();
        db.update("update StockNum set Stock_=11 where CorpNo_=? and PartCode_='P1' and CWCode_='W1'", CORP);
        assertEquals("序 1 账面库存数据发生变更，请把账面库存修正后，再确认", status(tbNo, 1));
        assertEquals(-3, stock("P2"));
    }

    @Test
    void signOffBeforeItTakesEffect() {
        // Turns on sign-off for AE counts with T9000101 as flow user: confirming then leaves the
        // header at status 2 and the stock untouched until the check agrees.
        db.update("insert into TBOptions (CorpNo_,TB_,WorkFlowEnabled_,FlowUser_) values (?,'AE',1,'T9000101')", CORP);
        String tbNo = newCount();
        assertEquals("", status(tbNo, 1));
        assertEquals(2, count("select Status_ from TranC2H where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals(10, stock("P1"));

        // The check names the document type by TB_ in the head and the document by TBNo_ and It_ 1
        // in its line; agreeing moves the header to status 1 and books P1 to 8.
        DataSet check = new DataSet();
        check.head().setValue("IsAgree_", true).setValue("CheckRemark_", "同意").setValue("TB_", "AE");
        check.append().setValue("TBNo_", tbNo).setValue("It_", 1);
        assertTrue(TradeServices.SvrMyWorkFlow.check.callLocal(admin, check).isOk());
        assertEquals(1, count("select Status_ from TranC2H where CorpNo_=? and TBNo_=?", CORP, tbNo));
        assertEquals(8, stock("P1"));
    }

    @Test
    void countOfLastMonthRecalculatesTheMonthsAfter() throws Exception {
        // last month, less than a month ago: this month opened at 10, though last month closed at 12
        String day = db.queryForObject("select last_day(curdate() - interval 1 month)", String.class);
        // The previous month's YM_ is cut from the date text, YYYY-MM-DD becoming YYYYMM.
        db.update("insert into StockNum (CorpNo_,YM_,PartCode_,CWCode_,InitStock_,Stock_) values (?,?,'P1','W1',12,12)",
                CORP, day.substring(0, 7).replace("-", ""));
        db.update("update StockNum set InitStock_=10 where CorpNo_=? and PartCode_='P1' and CWCode_='W1'", CORP);
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", "").setValue("TBDate_", day).setValue("DeptCode_", "D01").setValue("WHCode_", "W1");
        // Counting 10 down to 8 on last month's last day removes 2, so last month closes at 12 - 2
        // = 10.
        line(dataIn, "P1", 10, 8);
        String tbNo = StockServices.TAppTranAE.append.callLocal(admin, dataIn).dataOut().head().getString("TBNo_");
        assertEquals("", status(tbNo, 1));
        // 跨月生效库存回算: this month opens where last month closes (10), not at 8
        for (int i = 0; i < 50 && stock("P1") != 10; i++)
            Thread.sleep(100);
        // The loop above polls up to 50 times at 100 ms, about five seconds, so a recalculation
        // that settles after the status call returns is still seen; this assertion then decides.
        assertEquals(10, stock("P1"));
    }

    @Test
    void lotsGainedAndLost() {
        // P1 becomes lot-tracked and starts at 0 in W1: the first count gains 5 into lot L1, the
        // second counts 5 down to 3.
        db.update("update PartInfo set UseLotNumber_=1 where CorpNo_=? and Code_='P1'", CORP);
        db.update("update StockNum set Stock_=0 where CorpNo_=? and PartCode_='P1' and CWCode_='W1'", CORP);
        String gain = lotCount(0, 5);
        assertEquals("", status(gain, 1));
        String loss = lotCount(5, 3);
        assertEquals("", status(loss, 1));
        // The loss of 2 is drawn from the gain's lot row, whose UsedNum_ becomes 2, and the lot
        // service reports 3 left in L1.
        assertEquals(2, db.queryForObject("select UsedNum_ from t_lotno_detail where CorpNo_=? and TBNo_=?",
                Double.class, CORP, gain));
        assertEquals(3, StockServices.SvrLotNo.importLotNo
                .callLocal(admin, DataRow.of("CWCode_", "W1", "PartCode_", "P1", "LotNo", "L1")).dataOut()
                .getDouble("Stock"));
    }

    private String lotCount(double curStock, double newStock) {
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("TBNo_", "").setValue("TBDate_", new FastDate()).setValue("DeptCode_", "D01")
                .setValue("WHCode_", "W1");
        line(dataIn, "P1", curStock, newStock);
        // Sets the lot on the current record, the line appended just before.
        dataIn.setValue("LotNo_", "L1");
        return StockServices.TAppTranAE.append.callLocal(admin, dataIn).dataOut().head().getString("TBNo_");
    }

    @Test
    void countFromCheckReport() {
        String day = new FastDate().toString();
        // A report row of P1 in W1 with book 10 and status 0; updateReaStock records the real
        // figure 9 on the row keyed by report, date, product and warehouse.
        db.update("insert into t_stock_check_report (corp_no_,report_no_,tb_date_,part_code_,cw_code_,cur_stock_,status_)"
                + " values (?,'R1',?,'P1','W1',10,0)", CORP, day);
        DataSet rows = new DataSet();
        rows.append().setValue("report_no_", "R1").setValue("tb_date_", day).setValue("part_code_", "P1")
                .setValue("cw_code_", "W1").setValue("rea_stock_", 9);
        assertTrue(StockServices.TAppTranAE.updateReaStock.callLocal(admin, rows).isOk());
        // createAE takes the department from the head and the report rows from the body; a second
        // call on the same rows is refused because the row already has its count.
        rows.head().setValue("DeptCode_", "D01");
        assertTrue(StockServices.TAppTranAE.createAE.callLocal(admin, rows).isOk());
        assertEquals("存在已生成盘点单的明细，请不要重复生成！",
                StockServices.TAppTranAE.createAE.callLocal(admin, rows).message());
        // The count's number is read from the report row; its line holds 9 - 10 = -1, and
        // confirming sets W1 to 9.
        String tbNo = db.queryForObject("select tbno_ from t_stock_check_report where corp_no_=?", String.class, CORP);
        assertEquals(-1, db.queryForObject("select Num_ from TranC2B where CorpNo_=? and TBNo_=?", Double.class, CORP, tbNo));
        assertEquals("", status(tbNo, 1));
        assertEquals(9, stock("P1"));
    }

}
