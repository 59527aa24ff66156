package site.obvoro.stock.scan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;

import site.obvoro.stock.StockTestBase;

/**
 * Two confirmed sales invoices to 客户甲 out of W1: BC1 (P1 10 at 5, P2 5 at 10) and BC2 (P1 6 at
 * 10), the stock-up area A, and the bar codes of the products (inner ID-P1, outer box BOX-P1 of 10).
 */
abstract class ScanTestBase extends StockTestBase {

    @BeforeEach
    void invoices() {
        db.update("update PartInfo set IDCode_=concat('ID-',Code_),BoxCode_=concat('BOX-',Code_),BoxNum_=10 where CorpNo_=?",
                CORP);
        db.update("insert into cusinfo (CorpNo_,Code_,ShortName_,Name_,Contact_,Mobile_,Address_) values"
                + " (?,'C1','客户甲','客户甲公司','张三','13800000000','深圳')", CORP);
        db.update("insert into TranB1H (CorpNo_,TB_,TBNo_,TBDate_,CusCode_,RecCode_,ManageNo_,Final_,AppUser_,TOriAmount_)"
                + " values (?,'BC','BC1',curdate(),'C1','C1','M1',1,'T9000101',100),"
                + " (?,'BC','BC2',curdate(),'C1','C1','M2',1,'T9000101',60)", CORP, CORP);
        db.update("insert into TranB1B (CorpNo_,TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,Num_,OriUP_,OriAmount_,CWCode_,Final_)"
                + " values (?,'BC1',1,'P1','螺丝','M8','个',10,5,50,'W1',1),(?,'BC1',2,'P2','螺母','M6','个',5,10,50,'W1',1),"
                + " (?,'BC2',1,'P1','螺丝','M8','个',6,10,60,'W1',1)", CORP, CORP, CORP);
        db.update("insert into ScanBCSite (CorpNo_,Code_) values (?,'A')", CORP);
    }

    /** A picking list of both invoices, made as the page does; its number. */
    protected String newList() throws Exception {
        String url = post("/forms/TFrmTranSN.createTranSN", "tbNo", "BC1", "tbNo", "BC2").getRedirectedUrl();
        assertTrue(url.startsWith("TFrmTranSN.modify?sbNo=SN"), url);
        String sbNo = url.substring(url.indexOf('=') + 1);
        page("/forms/TFrmTranSN.modify?sbNo=" + sbNo);
        return sbNo;
    }

    /** The list's first box, opened for scanning. */
    protected void openBox(String sbNo) throws Exception {
        post("/forms/TFrmPacking.scanning", "scanStatus", "2", "url", "TFrmPacking.scanBCEnroll");
        page("/forms/TFrmPacking.scanBCEnroll?sbNo=" + sbNo + "&boxNo=A-001");
    }

    /** Scans the bar code num times (as the scanning form posts it); the message shown. */
    protected String scan(String barcode, String num) throws Exception {
        post("/forms/TFrmPacking.scanGoods", "barcode", barcode, "num", num);
        return message(page("/forms/TFrmPacking.scanBCEnroll"));
    }

    protected static String message(String page) {
        int i = page.indexOf("id=\"message\" class=\"message\">");
        return page.substring(i + 29, page.indexOf("</div>", i));
    }

    protected double packed(String sbNo, String partCode) {
        return db.queryForObject("select ifnull(sum(Num_),0) from ScanBCB where CorpNo_=? and SBNo_=? and PartCode_=?",
                Double.class, CORP, sbNo, partCode);
    }

}
