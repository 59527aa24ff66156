/*
 * Tests safety-stock limits and automatic count cycles: saving per warehouse and per product, the
 * checks that refuse bad input, listing with export, and importing both from Excel. Limits are
 * read back from StockNum for month YM. Saving per warehouse needs the SafetyStockSynPartStock
 * option, which perWarehouse() turns on.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.stock.StockTestBase;

/** 安全库存维护. */
class TFrmSafeStockTest extends StockTestBase {
    private static final String FORM = "/forms/TFrmSafeStock";

    private void perWarehouse() {
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'SafetyStockSynPartStock','on')", CORP);
    }

    /**
     * Returns the rounded lower and upper limits as one text such as 5/20, so a single comparison
     * checks both.
     */
    private String limits(String part, String cw) {
        return db.queryForObject("select concat(round(SafeStock_),'/',round(UpSafeStock_)) from StockNum where CorpNo_=? and YM_=?"
                + " and PartCode_=? and CWCode_=?", String.class, CORP, YM, part, cw);
    }

    @Test
    void savesTheLimitsOfTheProductsOfAWarehouse() throws Exception {
        String data = "{\"head\":{\"CWCode\":\"W1\"},\"body\":[{\"PartCode_\":\"P1\",\"SafeStock_\":\"5\",\"UpSafeStock_\":\"20\"}]}";
        // Without the per-warehouse option the same save is refused.
        assertTrue(post(FORM + ".saveInfo", "data", data).getContentAsString().contains("您没有启动分仓别设置安全库存"));
        perWarehouse();
        assertTrue(post(FORM + ".saveInfo", "data", data).getContentAsString().contains("保存成功！"));
        assertEquals("5/20", limits("P1", "W1"));
        // Saving W1's limits also writes them to P1's WarnNum_ and MaxStock_ in PartStock.
        assertEquals(1, count("select count(*) from PartStock where CorpNo_=? and Code_='P1' and WarnNum_=5 and MaxStock_=20",
                CORP));
        // A lower limit of 30 above the upper 20 is refused.
        assertTrue(post(FORM + ".saveInfo", "data", data.replace("\"5\"", "\"30\"")).getContentAsString()
                .contains("安全库存上限必须大于等于安全库存下限"));
        String list = page(FORM + "?submit=1&MaxRecord_=500&CWCode=W1");
        assertTrue(list.contains("name=\"SafeStock_\" value=\"5\""), list);
        assertEquals(3, export(list).getPhysicalNumberOfRows());
    }

    @Test
    void savesTheLimitsOfEachWarehouseOfAProduct() throws Exception {
        perWarehouse();
        String page = page(FORM + ".setSafeStock?partCode=P1&setTag=0");
        assertTrue(row(page, "W2").contains("|5|"), page);
        // Saving W2 at 2 and 8 for P1 is read back from StockNum as 2/8.
        assertTrue(post(FORM + ".saveEveryCWStock?partCode=P1", "data",
                "{\"body\":[{\"CWCode_\":\"W2\",\"SafeStock_\":\"2\",\"UPSafeStock_\":\"8\"}]}").getContentAsString()
                .contains("保存成功！"));
        assertEquals("2/8", limits("P1", "W2"));
        // An unknown product code PX is refused on the per-warehouse page.
        assertTrue(page(FORM + ".setSafeStock?partCode=PX&setTag=0").contains("此商品料号不存在，请您确认！"));
    }

    @Test
    void keepsTheCyclesOfTheAutomaticCount() throws Exception {
        // Cycles 7 and 14 are saved for P1 in W1. A lower cycle of 3 above an upper of 2 is
        // refused, and an empty body is refused too.
        assertTrue(post(FORM + ".saveAutoCountStock", "data", "{\"head\":{\"CWCode_\":\"W1\"},\"body\":[{\"PartCode_\":"
                + "\"P1\",\"SafeCycle_\":\"7\",\"UpSafeCycle_\":\"14\"}]}").getContentAsString().contains("保存成功！"));
        assertTrue(post(FORM + ".saveSetAutoCountStock?partCode=P1", "data", "{\"body\":[{\"CWCode_\":\"W2\","
                + "\"SafeCycle_\":\"3\",\"UpSafeCycle_\":\"2\"}]}").getContentAsString().contains("下限周期不允许大于上限周期！"));
        assertTrue(post(FORM + ".saveAutoCountStock", "data", "{\"body\":[]}").getContentAsString()
                .contains("没有需要保存的数据"));
        String list = page(FORM + ".autoCountStock?submit=search&Brand_=*&MaxRecord_=500&CWCode_=W1");
        assertTrue(list.contains("name=\"SafeCycle_\" value=\"7\"") && list.contains("螺母 M6"), list);
        String cycles = page(FORM + ".setAutoCountStock?partCode=P1");
        assertTrue(cycles.contains("name=\"UpSafeCycle_\" value=\"14\""), cycles);
        assertEquals(3, export(list).getPhysicalNumberOfRows());
    }

    @Test
    void importsLimitsFromExcel() throws Exception {
        String url = FORM + ".importExcel?cwCode=W1";
        // The header captions name the columns. A row of P2 with 1 and 4 sets W1's limits to 1/4
        // and redirects back to the form with a done message.
        String[] header = { "商品编号", "安全库存下限", "安全库存上限" };
        assertEquals("TFrmSafeStock", upload(url, excel(header, new String[] { "P2", "1", "4" })).getRedirectedUrl());
        assertEquals("1/4", limits("P2", "W1"));
        assertTrue(page(FORM).contains("批次导入数据完成！"));
        // An unknown product, or a non-number in row 1 column 2, is refused in the response body.
        assertTrue(upload(url, excel(header, new String[] { "PX", "1", "4" })).getContentAsString()
                .contains("商品 PX 不存在！"));
        assertTrue(upload(url, excel(header, new String[] { "P2", "多", "4" })).getContentAsString()
                .contains("第1行第2列：不是数字：多"));
    }

    @Test
    void importsCyclesFromExcel() throws Exception {
        // One good row and one unknown row give a tally of 1 done and 1 failed. The failed PX row
        // lists its reason, and only P2's cycle of 5 is stored.
        String result = upload(FORM + ".importExcel2", excel(new String[] { "料号", "品名", "规格", "仓别", "下限周期", "上限周期" },
                new String[] { "P2", "螺母", "M6", "W1", "5", "10" }, new String[] { "PX", "", "", "W1", "1", "2" }))
                .getContentAsString();
        assertTrue(result.contains("导入完成：成功 1 笔，失败 1 笔") && row(result, "PX").contains("该商品料号不存在"), result);
        assertEquals(1, count("select count(*) from t_safestock_compute where CorpNo_=? and PartCode_='P2' and SafeCycle_=5",
                CORP));
    }

}
