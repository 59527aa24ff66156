/*
 * Tests the warehouse-access form, which grants and revokes warehouses per user or per warehouse.
 * Before each case, three warehouses of the test corp are inserted, one of them disabled. Grants
 * are posted as ticked "chk" values of the form user`warehouse. The cases check the page's granted
 * and ungranted markers, the WHAccess row count and the sign-in and right checks of the
 * dispatcher.
 */
package site.obvoro.stock.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.FormTestBase;

/** 库别权限设置. */
class TFrmWHAccessTest extends FormTestBase {

    /**
     * A3 has Disable_=1, so the per-user list shows only A1 and A2, which is why a fresh user
     * counts two "未授权".
     */
    @BeforeEach
    void warehouses() {
        db.update("insert into stockcwlist (CorpNo_,CWCode_,Remark_,Disable_) values (?,'A1','一号仓',0),"
                + "(?,'A2','二号仓',0),(?,'A3','停用仓',1)", CORP, CORP, CORP);
    }

    /**
     * Builds the name/value pairs the post takes: the action flag set to "true", the mode and its
     * value, then one "chk" pair per ticked entry. For example,
     * save("append","userCode","T9000102","T9000102`A1") gives a six-element array ending in
     * "chk","T9000102`A1". The assert requires the save to redirect back to the form in the same
     * mode.
     */
    private void save(String action, String mode, String value, String... chk) throws Exception {
        String[] params = new String[4 + chk.length * 2];
        params[0] = action;
        params[1] = "true";
        params[2] = mode;
        params[3] = value;
        for (int i = 0; i < chk.length; i++) {
            params[4 + i * 2] = "chk";
            params[5 + i * 2] = chk[i];
        }
        assertEquals("TFrmWHAccess?" + mode + "=" + value, post("/forms/TFrmWHAccess.save", params).getRedirectedUrl());
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so a word at the very end still counts.
     * "x已授权y已授权" splits into 3 pieces, giving 2. The word is used as a regular expression, which
     * is fine for these plain markers.
     */
    private static int occurrences(String text, String word) {
        return text.split(word, -1).length - 1;
    }

    private int granted(String userCode) {
        return count("select count(*) from WHAccess where CorpNo_=? and UserCode_=?", CORP, userCode);
    }

    @Test
    void grantsAndRevokesWarehousesOfAUser() throws Exception {
        // The user view lists the enabled warehouses with a status each.
        String list = page("/forms/TFrmWHAccess?userCode=T9000102");
        assertEquals(2, occurrences(list, "未授权"), list);
        assertFalse(list.contains("A3"), "a disabled warehouse is not listed");

        save("append", "userCode", "T9000102", "T9000102`A1", "T9000102`A2");
        String after = page("/forms/TFrmWHAccess?userCode=T9000102");
        assertTrue(after.contains("添加授权成功！"), after);
        assertEquals(2, occurrences(after, "已授权"), after);
        assertEquals(2, granted("T9000102"));

        save("delete", "userCode", "T9000102", "T9000102`A1", "T9000102`A2");
        assertTrue(page("/forms/TFrmWHAccess?userCode=T9000102").contains("取消授权成功！"));
        assertEquals(0, granted("T9000102"));
    }

    @Test
    void refusesASaveWithNothingTicked() throws Exception {
        save("append", "userCode", "T9000102");
        assertTrue(page("/forms/TFrmWHAccess?userCode=T9000102").contains("请先勾选需要设置的记录！"));
        assertEquals(0, granted("T9000102"));
    }

    /**
     * In the warehouse view every corp user gets a row. Here the administrator and 张三 give one
     * granted and one ungranted row once T9000102 has A1.
     */
    @Test
    void listsTheCorpUsersOfAWarehouse() throws Exception {
        save("append", "cwCode", "A1", "T9000102`A1");
        String page = page("/forms/TFrmWHAccess?cwCode=A1");
        assertTrue(page.contains("当前库别：A1") && page.contains("管理员") && page.contains("张三"), page);
        assertEquals(1, occurrences(page, "已授权"), page);
        assertEquals(1, occurrences(page, "未授权"), page);
    }

    @Test
    void grantsConsignmentWarehouses() throws Exception {
        // used_=2 marks the second consignment warehouse as one the list must leave out.
        db.update("insert into t_cw_entrust_list (corp_no_,csm_cw_code_,remark_,used_) values (?,'C1','寄售仓',0),"
                + "(?,'C2','已停寄售',2)", CORP, CORP);
        String list = page("/forms/TFrmWHAccess?userCode=T9000102&isCsm=true");
        assertTrue(list.contains("寄售仓") && !list.contains("已停寄售"), list);
        save("append", "userCode", "T9000102", "T9000102`C1");
        assertEquals(1, occurrences(page("/forms/TFrmWHAccess?userCode=T9000102&isCsm=true"), "已授权"));
    }

    @Test
    void menuListsTheFormAndSignInIsNeeded() throws Exception {
        assertTrue(page("/").contains("<a href=\"/forms/TFrmWHAccess\">库别权限设置</a>"));
        // A fresh session drops the sign-in the base set up, so the form redirects to the login
        // page.
        session = new org.springframework.mock.web.MockHttpSession();
        assertEquals("/login", post("/forms/TFrmWHAccess").getRedirectedUrl());
        // An unknown user code is refused at login with an "account does not exist" message.
        assertTrue(post("/login", "corpNo", CORP, "userCode", "NOBODY").getContentAsString().contains("帐号不存在"));
    }

    @Test
    void refusesAUserWithoutTheRight() throws Exception {
        // Signs in as the plain user T9000102 in a new session, so the form checks that user's
        // rights instead of the administrator's.
        session = new org.springframework.mock.web.MockHttpSession();
        post("/login", "corpNo", CORP, "userCode", "T9000102");
        assertTrue(page("/forms/TFrmWHAccess?userCode=T9000102").contains("您没有执行此功能的权限"));
    }

}
