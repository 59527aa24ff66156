/*
 * Tests the no-scan product setting: candidates filtered by brand and by stock, saving the ticked
 * products, listing and deleting them, and the messages when nothing is ticked. Each test starts
 * from the three products made in @BeforeEach, of which only P1 has stock.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.FormTestBase;

/** 免扫描设置. */
class TFrmPartWithoutScanTest extends FormTestBase {
    private static final String FORM = "/forms/TFrmPartWithoutScan";

    /**
     * P1 and P2 are brand 牌A and P3 is 牌B, and only P1 has stock (5); the brand and stock filters
     * are checked against this.
     */
    @BeforeEach
    void products() {
        db.update("insert into PartInfo (CorpNo_,Code_,Desc_,Spec_,Unit_,Brand_,Class1_) values"
                + " (?,'P1','螺丝','M3','个','牌A','五金'),(?,'P2','螺母','M3','个','牌A','五金'),"
                + "(?,'P3','垫片','M3','个','牌B','五金')", CORP, CORP, CORP);
        db.update("insert into PartStock (CorpNo_,Code_,Stock_) values (?,'P1',5)", CORP);
    }

    /**
     * Counts the corp's rows in PartWithoutScan, the table the save and delete posts change.
     */
    private int parts() {
        return count("select count(*) from PartWithoutScan where CorpNo_=?", CORP);
    }

    @Test
    void addsListsAndRemovesParts() throws Exception {
        String choices = page(FORM + ".append?submit=1&Brand_=牌A");
        assertTrue(choices.contains("螺丝 M3") && choices.contains("螺母 M3") && !choices.contains("垫片"), choices);
        String inStock = page(FORM + ".append?submit=1&Brand_=&Stock_=1");
        assertTrue(inStock.contains("螺丝 M3") && !inStock.contains("螺母 M3"), inStock);

        assertEquals("TFrmPartWithoutScan.append",
                post(FORM + ".savePartInfo", "checkBoxName", "P1", "checkBoxName", "P2").getRedirectedUrl());
        assertTrue(page(FORM + ".append").contains("商品免扫描设置成功"));
        // Saving P1 a second time still leaves 2 rows, so a product already set is not added
        // twice.
        post(FORM + ".savePartInfo", "checkBoxName", "P1");
        assertEquals(2, parts());
        String list = page(FORM + "?submit=1");
        assertTrue(list.contains("螺丝 M3") && list.contains("螺母 M3"), list);

        assertEquals("TFrmPartWithoutScan", post(FORM + ".delete", "checkBoxName", "P1").getRedirectedUrl());
        list = page(FORM);
        assertTrue(list.contains("选择的商品已从免扫描设置中删除") && !list.contains("螺丝 M3"), list);
        assertEquals(1, parts());
    }

    @Test
    void refusesWhenNothingIsTicked() throws Exception {
        // Posting with no checkBoxName stores nothing, and the refusal appears on the next page of
        // each form.
        post(FORM + ".savePartInfo");
        assertTrue(page(FORM + ".append").contains("请先选择您需要添加免扫描的商品！"));
        post(FORM + ".delete");
        assertTrue(page(FORM).contains("请先选择您需要删除的商品！"));
        assertEquals(0, parts());
    }

}
