/*
 * Registers split products through TFrmCLProduct as the logged-in user and checks the CLProduct
 * rows and the pages. One test covers two registrations, the list and its export, a change of
 * quantity, marking as returned and deletion; the other covers the input checks. One helper
 * registers through the form's append page; the other finds a registration's number by product
 * code.
 */
package site.obvoro.stock.al;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cn.cerc.db.core.FastDate;
import site.obvoro.stock.StockTestBase;

/** 拆零商品登记 through the dispatcher: two split products registered, changed, returned and deleted. */
class TFrmCLProductTest extends StockTestBase {
    private static final String FORM = "/forms/TFrmCLProduct";

    private String append(String partCode, String num) throws Exception {
        // The append page is opened before posting to it; on success the form redirects to
        // download.
        page(FORM + ".append");
        return post(FORM + ".append", "opera", "append", "TBDate_", new FastDate().toString(), "PartCode_", partCode,
                "Num_", num, "Remark_", "拆零").getRedirectedUrl();
    }

    private String tbNo(String partCode) {
        // Expects exactly one registration for the product code.
        return db.queryForObject("select TBNo_ from CLProduct where CorpNo_=? and PartCode_=?", String.class, CORP, partCode);
    }

    @Test
    void registerChangeReturnAndDelete() throws Exception {
        assertEquals("TFrmCLProduct.download", append("P1", "2"));
        assertEquals("TFrmCLProduct.download", append("P2", "3"));
        // 2 units of P1 are stored with OriAmount_ 4.
        assertEquals(4, count("select OriAmount_ from CLProduct where CorpNo_=? and PartCode_='P1'", CORP));
        String day = new FastDate().toString();
        String list = page(FORM + "?submit=1&TBDate_From=" + day + "&TBDate_To=" + day + "&IsReturn_=-2");
        assertTrue(row(list, tbNo("P2")).contains("螺母 M6|3|个|未返厂"), list);
        // getLastRowNum is zero-based, so 2 means the header plus both registrations.
        assertEquals(2, export(list).getLastRowNum());

        String p2 = tbNo("P2");
        assertTrue(post(FORM + ".download", "tbNo", p2, "opera", "modify", "Num_", "5", "Remark_", "改")
                .getContentAsString().contains("拆零商品保存成功！"));
        // Changing P2 to 5 units gives OriAmount_ 5.
        assertEquals(5, count("select OriAmount_ from CLProduct where CorpNo_=? and TBNo_=?", CORP, p2));
        // returnStatus=true sets Finish_ to 1, and the message appears on the next download page.
        assertEquals("TFrmCLProduct.download", post(FORM + ".update_status", "tbNo", p2, "returnStatus", "true")
                .getRedirectedUrl());
        assertTrue(page(FORM + ".download").contains("返厂状态更新完成！"));
        assertEquals(1, count("select Finish_ from CLProduct where CorpNo_=? and TBNo_=?", CORP, p2));

        // After deleting P1 only the P2 registration remains.
        assertEquals("TFrmCLProduct", post(FORM + ".delete", "tbNo", tbNo("P1")).getRedirectedUrl());
        assertTrue(page(FORM).contains("删除成功！"));
        assertEquals(1, count("select count(*) from CLProduct where CorpNo_=?", CORP));
    }

    @Test
    void productAndQuantityAreNeeded() throws Exception {
        // Each check answers on the page itself: an empty product code, a quantity of 0, and the
        // unknown product P9.
        assertTrue(post(FORM + ".append", "opera", "append", "PartCode_", "", "Num_", "2").getContentAsString()
                .contains("商品编号不允许为空！"));
        assertTrue(post(FORM + ".append", "opera", "append", "PartCode_", "P1", "Num_", "0").getContentAsString()
                .contains("请输入正确的数量！"));
        assertTrue(post(FORM + ".append", "opera", "append", "PartCode_", "P9", "Num_", "1").getContentAsString()
                .contains("该商品不存在，，请重新选择商品！"));
    }

}
