/*
 * Base class for screen tests that send requests through MockMvc with one shared session. Before
 * each test it clears both test corps' rows and seeds two users, an all-rights grant for the first
 * user, the two corps and the warehouse-management option. It then signs in by posting to /login,
 * so later page and post calls carry that login. Cleanup deletes the corps' rows from every table
 * that has a CorpNo_ or corp_no_ column, found through information_schema, and drops that user's
 * cached form keys in Redis. Subclasses use page, post and count to drive screens and check rows.
 */
package site.obvoro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

/**
 * Screens through the dispatcher, signed in as T9000101 (every right) of corp T90001, whose rows
 * (and those of the cloud warehouse corp T90002) are removed before and after each test.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class FormTestBase {
    protected static final String CORP = "T90001";
    protected static final String CSM_CORP = "T90002";

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate db;
    /**
     * page and post both use this session, which is how the login carries over to later requests.
     */
    protected MockHttpSession session = new MockHttpSession();

    @BeforeEach
    void signIn() throws Exception {
        // Cleaning first removes rows left by an earlier aborted run, which would otherwise clash
        // with the inserts below.
        cleanUp();
        db.update("insert into UserInfo (CorpNo_,Code_,Name_) values (?,'T9000101','管理员'),(?,'T9000102','张三')",
                CORP, CORP);
        db.update("insert into UserRights (CorpNo_,UserCode_,Permission_,Option_) values (?,'T9000101','*','*')",
                CORP);
        db.update("insert into OurInfo (CorpNo_,ShortName_) values (?,'测试公司'),(?,'云仓公司')", CORP, CSM_CORP);
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'EnableWHManage','on')", CORP);
        // A login that does not redirect to "/" fails setup before the test body runs.
        assertEquals("/", post("/login", "corpNo", CORP, "userCode", "T9000101").getRedirectedUrl());
    }

    @AfterEach
    void cleanUp() {
        // Both column spellings are matched, so tables using either naming are cleared.
        List<String> tables = db.queryForList("select concat(table_name,'.',column_name) from information_schema.columns"
                + " where table_schema=database() and column_name in ('CorpNo_','corp_no_')", String.class);
        for (String item : tables) {
            // The dot is escaped because split takes a regular expression.
            String[] parts = item.split("\\.");
            db.update("delete from " + parts[0] + " where " + parts[1] + " in (?,?)", CORP, CSM_CORP);
        }
        // Deleting the cached form keys stops one test from seeing forms cached by an earlier
        // test.
        try (Jedis jedis = JedisFactory.getJedis()) {
            for (String key : jedis.keys("getUserForm.T9000101.*"))
                jedis.del(key);
        }
    }

    /** The page at url (GET), as text. */
    protected String page(String url) throws Exception {
        return mvc.perform(get(url).session(session)).andReturn().getResponse().getContentAsString();
    }

    /** Posts the name, value pairs to url. */
    protected MockHttpServletResponse post(String url, String... params) throws Exception {
        MockHttpServletRequestBuilder request = MockMvcRequestBuilders.post(url).session(session);
        // Parameters are read as name and value pairs; an odd trailing name is ignored, so five
        // arguments give two pairs.
        for (int i = 0; i + 1 < params.length; i += 2)
            request.param(params[i], params[i + 1]);
        return mvc.perform(request).andReturn().getResponse();
    }

    protected int count(String sql, Object... args) {
        // The query must return exactly one row with one column, such as a count(*).
        return db.queryForObject(sql, Integer.class, args);
    }

}
