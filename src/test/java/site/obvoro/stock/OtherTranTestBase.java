package site.obvoro.stock;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;

/**
 * The other receipts and issues (FrmTranAO, FrmTranBO) of department D01 (仓储部) in warehouse W1,
 * the corp's default warehouse, through their pages.
 */
public abstract class OtherTranTestBase extends StockTestBase {

    @BeforeEach
    void department() {
        db.update("insert into Dept (CorpNo_,Code_,Name_) values (?,'D01','仓储部')", CORP);
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'DefaultCWCode','W1')", CORP);
    }

    /** A new document of the form (增加单据, then the department), its page opened. */
    protected String newDocument(String form) throws Exception {
        page("/forms/" + form + ".appendStep1");
        String url = post("/forms/" + form + ".appendHead", "deptCode", "D01").getRedirectedUrl();
        String tbNo = url.substring(url.indexOf("tbNo=") + 5);
        page("/forms/" + form + ".modify?tbNo=" + tbNo);
        return tbNo;
    }

    /** Adds num of the product to the document whose page was opened last (增加, 加入单据). */
    protected void addProduct(String form, String partCode, double num) throws Exception {
        post("/forms/" + form + ".selectProduct", "products", partCode, "num", String.valueOf(num));
    }

    /** The message of the document's page after its status button (1 生效, 0 撤销, -1 作废) is posted. */
    protected String status(String form, String tbNo, int status) throws Exception {
        return message(post("/forms/" + form + ".modify?tbNo=" + tbNo, "TBNo_", tbNo, "WHCode_", "W1", "status",
                String.valueOf(status)).getContentAsString());
    }

    protected static String message(String page) {
        Matcher m = Pattern.compile("id=\"message\" class=\"message\">([^<]*)<").matcher(page);
        assertTrue(m.find(), page);
        return m.group(1);
    }

    protected double stock(String partCode) {
        return db.queryForObject("select Stock_ from StockNum where CorpNo_=? and PartCode_=? and CWCode_='W1' and YM_=?",
                Double.class, CORP, partCode, YM);
    }

}
