/*
 * Drives the ERP synchronisation services the way the ERP does. call() posts a head and body
 * records as one JSON object to /services/<service> in the inherited signed-in session, then
 * parses the answer into maps that head() and body() unpack. JUnit runs syncOn() before each
 * subclass's own @BeforeEach, so every test starts with synchronisation on for CORP.
 */
package site.obvoro.stock.syncErp;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.fasterxml.jackson.databind.ObjectMapper;

import site.obvoro.stock.StockTestBase;

/** The ERP's calls: a DataSet as JSON posted to /services/Service.method, in the signed-in session. */
abstract class SyncErpTestBase extends StockTestBase {

    @BeforeEach
    void syncOn() {
        db.update("insert into VineOptions (CorpNo_,Code_,Value_) values (?,'EnableSyncERP','on')", CORP);
    }

    /** The answer of the service to the head and lines: result, message, head, body. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> call(String service, Map<String, Object> head, List<Map<String, Object>> body)
            throws Exception {
        // Map.of refuses null values, so head and body must not be null; an empty body is sent as
        // [].
        String json = new ObjectMapper().writeValueAsString(Map.of("head", head, "body", body));
        // The answer is decoded as UTF-8 explicitly because its messages are Chinese text that
        // tests compare verbatim.
        String text = mvc.perform(MockMvcRequestBuilders.post("/services/" + service).session(session)
                .contentType(MediaType.APPLICATION_JSON).content(json)).andReturn().getResponse()
                .getContentAsString(StandardCharsets.UTF_8);
        return new ObjectMapper().readValue(text, Map.class);
    }

    protected Map<String, Object> call(String service, Map<String, Object> head) throws Exception {
        return call(service, head, List.of());
    }

    /** A record of the name, value pairs. */
    protected static Map<String, Object> rec(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Pairs are read two at a time, and a trailing name with no value is dropped: rec("a", 1,
        // "b") gives {a=1}. The map stays mutable and ordered, so a test can put() into a head and
        // send it again.
        for (int i = 0; i + 1 < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> head(Map<String, Object> answer) {
        return (Map<String, Object>) answer.get("head");
    }

    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> body(Map<String, Object> answer) {
        return (List<Map<String, Object>>) answer.get("body");
    }

    protected String text(String sql, Object... args) {
        return db.queryForObject(sql, String.class, args);
    }

}
