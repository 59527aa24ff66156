/*
 * Exercises the stock-area form over HTTP through the shared form test base, posting saves,
 * modifies and deletes, then reading the rendered list back as HTML. Each case checks the messages
 * the form shows and, where needed, the ScanBCSite rows of the test corp.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import site.obvoro.FormTestBase;

/** 设置备货区域. */
class TFrmTranScanBCSiteTest extends FormTestBase {
    private static final String FORM = "/forms/TFrmTranScanBCSite";

    /**
     * Saves an area with a fixed remark and returns the response body, since an append answers
     * with its page (and message) rather than with a redirect.
     */
    private String append(String code) throws Exception {
        return post(FORM + ".append", "opera", "save", "Code_", code, "Remark_", "东区").getContentAsString();
    }

    @Test
    void listsAppendsModifiesAndDeletesAreas() throws Exception {
        assertTrue(append("A").contains("备货区域【A】添加成功！"));
        append("B");
        String list = page(FORM);
        assertTrue(list.contains(">A<") && list.contains(">B<") && list.contains("管理员"), list);

        // A saved modify redirects back to its own form, and its success message only shows on the
        // next read of that form.
        assertEquals("TFrmTranScanBCSite.modify",
                post(FORM + ".modify", "code", "A", "opera", "save", "Remark_", "东区改").getRedirectedUrl());
        assertTrue(page(FORM + ".modify").contains("备货区域 A 修改成功"));
        assertTrue(page(FORM).contains("东区改"));

        // The delete post names no area; the test expects A, the area the modify above just
        // opened, to go, so the modify must come first.
        assertEquals("TFrmTranScanBCSite", post(FORM + ".delete").getRedirectedUrl());
        list = page(FORM);
        assertTrue(list.contains("备货区域 A 已删除") && !list.contains(">A<"), list);
    }

    @Test
    void refusesAnEmptyAWrongOrADuplicateArea() throws Exception {
        assertTrue(append("").contains("备货区域不允许为空"));
        assertTrue(append("AB").contains("备货区域只允许为一个字母 A-Z"));
        append("A");
        // The refused duplicate must leave exactly one row, which the count on the corp confirms.
        assertTrue(append("A").contains("备货区域 A 已经存在！"));
        assertEquals(1, count("select count(*) from ScanBCSite where CorpNo_=?", CORP));
        // An empty code on the modify page is refused with the same message as an empty append.
        assertTrue(page(FORM + ".modify?code=").contains("备货区域不允许为空"));
    }

}
