/*
 * Tests storage-region maintenance (库别储位维护) of warehouse W1 through its pages: regions under a
 * warehouse, child regions under a region, their capacity rules and stock counts. append posts a
 * region and returns the response body. appendChild adds under the region whose modify page was
 * opened last and returns the modify page that carries the outcome. refused counts a page as a
 * refusal when its message div is not empty and it shows no add success. The tests check limits on
 * children, depth, negative or duplicate maximums and missing warehouses, and that regions with
 * children or stock stay.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.FormTestBase;

/** 库别储位维护: regions of warehouse W1. */
class FrmStorageRegionTest extends FormTestBase {
    private static final String FORM = "/forms/FrmStorageRegion";

    @BeforeEach
    void warehouse() {
        db.update("insert into stockcwlist (CorpNo_,CWCode_) values (?,'W1')", CORP);
    }

    private String append(String stCode, String maxStock) throws Exception {
        // append answers in the body itself rather than by redirect, so the body is returned for
        // its message.
        return post(FORM + ".append", "opera", "append", "cw_code_", "W1", "st_code_", stCode, "max_stock_", maxStock)
                .getContentAsString();
    }

    private String appendChild(String stCode, String maxStock) throws Exception {
        // The child is added under the region of the modify page opened last; the outcome shows on
        // the modify page that follows the redirect.
        assertEquals("FrmStorageRegion.modify",
                post(FORM + ".appendChildRegion", "opera", "append", "StCode_", stCode, "MaxStock_", maxStock)
                        .getRedirectedUrl());
        return page(FORM + ".modify");
    }

    private double maxStock(String stCode) {
        return db.queryForObject("select max_stock_ from t_storage_region where corp_no_=? and st_code_=?",
                Double.class, CORP, stCode);
    }

    @Test
    void maintainsRegionsAndChildRegions() throws Exception {
        assertTrue(append("A01", "100").contains("储位【A01】添加成功！"));
        append("A02", "50");
        String list = page(FORM);
        assertTrue(list.contains(">A01<") && list.contains(">A02<"), list);

        page(FORM + ".modify?parent_code_=W1&st_code_=A01&cw_code_=W1");
        assertTrue(appendChild("A01-1", "60").contains(">A01-1<"));
        // A01 holds 100 and A01-1 takes 60, leaving 40, so a child of 50 is refused and only three
        // regions exist.
        assertTrue(refused(appendChild("A01-2", "50")), "more than the parent has left");
        assertEquals(3, regions());

        // Saving raises A01 to 120 and its child to 70; the whole JSON answer is compared.
        String saved = post(FORM + ".saveData", "data", "{\"head\":{\"st_code_\":\"A01\",\"parent_code_\":\"W1\","
                + "\"cw_code_\":\"W1\",\"max_stock_\":120},\"body\":[{\"st_code_\":\"A01-1\",\"max_stock_\":70}]}")
                .getContentAsString();
        assertEquals("{\"result\":true,\"message\":\"保存成功！\"}", saved);
        assertEquals(120, maxStock("A01"));
        assertEquals(70, maxStock("A01-1"));

        // Opening modifyBody selects child A01-1, so the next post, with no region named, saves 65
        // into it.
        page(FORM + ".modifyBody?stCode=A01-1&parentCode=A01&cwCode=W1");
        assertEquals("FrmStorageRegion.modify", post(FORM + ".modifyBody", "status", "save", "MaxStock_", "65")
                .getRedirectedUrl());
        assertTrue(page(FORM + ".modify").contains("保存成功！"));
        assertEquals(65, maxStock("A01-1"));

        // A01 still has child A01-1 and is kept; A02 has none and is deleted, leaving A01 and
        // A01-1.
        post(FORM + ".delete", "st_code_", "A01");
        assertTrue(refused(page(FORM + ".modify")), "a region with children");
        post(FORM + ".delete", "st_code_", "A02");
        assertTrue(page(FORM + ".modify").contains("储位 A02 已删除"));
        assertEquals(2, count("select count(*) from t_storage_region where corp_no_=?", CORP));
    }

    private int regions() {
        return count("select count(*) from t_storage_region where corp_no_=?", CORP);
    }

    private static boolean refused(String page) {
        // An empty message div means the request said nothing; a message that reports an add is
        // not a refusal either.
        return !page.contains("<div id=\"message\" class=\"message\"></div>") && !page.contains("添加成功");
    }

    @Test
    void refusesWhatTheRulesForbid() throws Exception {
        // A maximum of 0 is accepted, unlike the -1 below.
        append("A01", "0");
        assertTrue(refused(append("B01", "-1")), "a negative maximum");
        assertTrue(refused(append("A01", "5")), "a second A01");
        assertTrue(refused(post(FORM + ".append", "opera", "append", "cw_code_", "", "st_code_", "A09", "max_stock_",
                "1").getContentAsString()), "no warehouse");
        assertTrue(refused(post(FORM + ".append", "opera", "append", "cw_code_", "W9", "st_code_", "C01",
                "max_stock_", "1").getContentAsString()), "a warehouse that is not there");
        append("C01", "1");
        assertEquals(2, regions());

        page(FORM + ".modify?parent_code_=W1&st_code_=C01&cw_code_=W1");
        appendChild("C01-1", "1");
        page(FORM + ".modify?parent_code_=C01&st_code_=C01-1&cw_code_=W1");
        // C01-1-1 would be a third level and is not added, so the regions stay A01, C01 and C01-1.
        appendChild("C01-1-1", "0");
        assertEquals(3, regions(), "no third level");
        // A child maximum of 2 over a parent of 1 fails the whole save, and the child keeps 1.
        String saved = post(FORM + ".saveData", "data", "{\"head\":{\"st_code_\":\"C01\",\"parent_code_\":\"W1\","
                + "\"cw_code_\":\"W1\",\"max_stock_\":1},\"body\":[{\"st_code_\":\"C01-1\",\"max_stock_\":2}]}")
                .getContentAsString();
        assertTrue(saved.startsWith("{\"result\":false"), saved);
        assertEquals(1, maxStock("C01-1"));
    }

    @Test
    void countsWhatTheRegionsHold() throws Exception {
        append("A01", "100");
        page(FORM + ".modify?parent_code_=W1&st_code_=A01&cw_code_=W1");
        appendChild("A01-1", "60");
        db.update("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_) values (?,'P1','螺丝','M3')", CORP);
        // A01-1 holds 12 P1 in summary and in detail. Receipt AE0001 is inserted so the detail
        // list can show its document number.
        db.update("insert into t_part_region_summary (corp_no_,cw_code_,st_code_,part_code_,num_) values"
                + " (?,'W1','A01-1','P1',12)", CORP);
        db.update("insert into t_part_region_detail (corp_no_,cw_code_,st_code_,part_code_,tb_no_,num_) values"
                + " (?,'W1','A01-1','P1','AE0001',12)", CORP);
        db.update("insert into TranA2H (CorpNo_,TBNo_,TBDate_,WHCode_,Status_) values (?,'AE0001','2026-12-01',"
                + "'W1',1)", CORP);

        // Both the region count and the parent count show the 12 as a link.
        assertTrue(page(FORM + ".countStorageRegion?submit=1&cw_code_=W1").contains(">12</a>"));
        assertTrue(page(FORM + ".countParentRegion?submit=1&cw_code_=W1").contains(">12</a>"));
        String detail = page(FORM + ".searchRegionDetail?submit=1&cw_code_=W1");
        assertTrue(detail.contains("AE0001") && detail.contains("螺丝 M3"), detail);
        assertTrue(page(FORM + ".searchRegionSummary?submit=1&cw_code_=W1").contains("螺丝 M3"));
        assertTrue(page(FORM + ".modifyBody?stCode=A01-1&parentCode=A01&cwCode=W1").contains("螺丝 M3"));
        // A01-1 holds stock, so deleting it is refused and both regions remain.
        post(FORM + ".delete", "st_code_", "A01-1");
        assertTrue(refused(page(FORM + ".modify")), "a region that holds stock");
        assertEquals(2, regions());
    }

}
