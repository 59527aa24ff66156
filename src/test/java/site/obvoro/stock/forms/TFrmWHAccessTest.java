package site.obvoro.stock.forms;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** 库别权限设置, through the dispatcher, on a corp of its own. */
@SpringBootTest
@AutoConfigureMockMvc
class TFrmWHAccessTest {
    private static final String CORP = "T90001";
    private static final String[] TABLES = { "UserInfo", "UserRights", "stockcwlist", "WHAccess" };

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate db;
    MockHttpSession session = new MockHttpSession();

    @BeforeEach
    void signIn() throws Exception {
        cleanUp();
        db.update("insert into UserInfo (CorpNo_,Code_,Name_) values (?,'T9000101','管理员'),(?,'T9000102','张三')",
                CORP, CORP);
        db.update("insert into UserRights (CorpNo_,UserCode_,Permission_,Option_) values (?,'T9000101','*','*')",
                CORP);
        db.update("insert into stockcwlist (CorpNo_,CWCode_,Remark_,Disable_) values (?,'A1','一号仓',0),"
                + "(?,'A2','二号仓',0),(?,'A3','停用仓',1)", CORP, CORP, CORP);
        mvc.perform(post("/login").session(session).param("corpNo", CORP).param("userCode", "T9000101"))
                .andExpect(redirectedUrl("/"));
    }

    @AfterEach
    void cleanUp() {
        for (String table : TABLES)
            db.update("delete from " + table + " where CorpNo_=?", CORP);
        db.update("delete from t_cw_entrust_list where corp_no_=?", CORP);
    }

    private void save(String action, String mode, String value, String... chk) throws Exception {
        MockHttpServletRequestBuilder request = post("/forms/TFrmWHAccess.save").session(session)
                .param(action, "true").param(mode, value);
        if (chk.length > 0)
            request.param("chk", chk);
        mvc.perform(request).andExpect(redirectedUrl("TFrmWHAccess?" + mode + "=" + value));
    }

    private String page(String query) throws Exception {
        return mvc.perform(get("/forms/TFrmWHAccess?" + query).session(session)).andReturn().getResponse()
                .getContentAsString();
    }

    private int granted(String userCode) {
        return db.queryForObject("select count(*) from WHAccess where CorpNo_=? and UserCode_=?", Integer.class,
                CORP, userCode);
    }

    @Test
    void grantsAndRevokesWarehousesOfAUser() throws Exception {
        String list = page("userCode=T9000102");
        assertEquals(2, list.split("未授权").length - 1, list);
        assertEquals(-1, list.indexOf("A3"), "a disabled warehouse is not listed");

        save("append", "userCode", "T9000102", "T9000102`A1", "T9000102`A2");
        String after = page("userCode=T9000102");
        assertEquals(true, after.contains("添加授权成功！"), after);
        assertEquals(2, after.split("已授权").length - 1, after);
        assertEquals(2, granted("T9000102"));

        save("delete", "userCode", "T9000102", "T9000102`A1", "T9000102`A2");
        String revoked = page("userCode=T9000102");
        assertEquals(true, revoked.contains("取消授权成功！"), revoked);
        assertEquals(0, granted("T9000102"));
    }

    @Test
    void refusesASaveWithNothingTicked() throws Exception {
        save("append", "userCode", "T9000102");
        String page = page("userCode=T9000102");
        assertEquals(true, page.contains("请先勾选需要设置的记录！"), page);
        assertEquals(0, granted("T9000102"));
    }

    @Test
    void listsTheCorpUsersOfAWarehouse() throws Exception {
        save("append", "cwCode", "A1", "T9000102`A1");
        String page = page("cwCode=A1");
        assertEquals(true, page.contains("当前库别：A1"), page);
        assertEquals(true, page.contains("管理员") && page.contains("张三"), page);
        assertEquals(1, page.split("已授权").length - 1, page);
        assertEquals(1, page.split("未授权").length - 1, page);
    }

    @Test
    void grantsConsignmentWarehouses() throws Exception {
        db.update("insert into t_cw_entrust_list (corp_no_,csm_cw_code_,remark_,used_) values (?,'C1','寄售仓',0),"
                + "(?,'C2','已停寄售',2)", CORP, CORP);
        mvc.perform(get("/forms/TFrmWHAccess?userCode=T9000102&isCsm=true").session(session))
                .andExpect(content().string(containsString("寄售仓")))
                .andExpect(content().string(not(containsString("已停寄售"))));
        save("append", "userCode", "T9000102", "T9000102`C1");
        String page = page("userCode=T9000102&isCsm=true");
        assertEquals(1, page.split("已授权").length - 1, page);
    }

    @Test
    void menuListsTheFormAndSignInIsNeeded() throws Exception {
        mvc.perform(get("/").session(session))
                .andExpect(content().string(containsString("<a href=\"/forms/TFrmWHAccess\">库别权限设置</a>")));
        mvc.perform(get("/forms/TFrmWHAccess")).andExpect(redirectedUrl("/login"));
        mvc.perform(post("/login").param("corpNo", CORP).param("userCode", "NOBODY"))
                .andExpect(content().string(containsString("帐号不存在")));
    }

    @Test
    void refusesAUserWithoutTheRight() throws Exception {
        MockHttpSession other = new MockHttpSession();
        mvc.perform(post("/login").session(other).param("corpNo", CORP).param("userCode", "T9000102"));
        mvc.perform(get("/forms/TFrmWHAccess?userCode=T9000102").session(other))
                .andExpect(content().string(containsString("您没有执行此功能的权限")));
    }

}
