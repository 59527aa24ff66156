// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Handle;
import cn.cerc.mis.client.ServiceSign;

/**
 * POST /services/Service.method with a DataSet as JSON ({"head":{...},"body":[{...}]}) runs the
 * service for the signed-in user and answers {"result","message","head","body"}; a call that went
 * well also answers "exportKey", under which its input is kept so that a page's export link can run
 * it again (see ServiceExport).
 */
@RestController
public class ServiceDispatcher {

    @PostMapping("/services/{id:.+}")
    public Map<String, Object> call(@PathVariable String id, @RequestBody(required = false) Map<String, Object> json,
            HttpServletRequest request) {
        Map<String, Object> answer = new LinkedHashMap<>();
        WebSession session = LoginController.getSession(request);
        if (session == null) {
            answer.put("result", false);
            answer.put("message", "not signed in");
            return answer;
        }
        Handle handle = new Handle();
        handle.setSession(session);
        ServiceSign svr = new ServiceSign(id).callLocal(handle, toDataSet(json));
        answer.put("result", svr.isOk());
        // the failure's message, or what a service that went well tells (dataOut's message)
        answer.put("message", svr.isOk() ? svr.dataOut().message() : svr.message());
        answer.put("head", toMap(svr.dataOut().head()));
        List<Map<String, Object>> body = new ArrayList<>();
        for (DataRow row : svr.dataOut().records())
            body.add(toMap(row));
        answer.put("body", body);
        if (svr.isOk())
            answer.put("exportKey", svr.getExportKey());
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static DataSet toDataSet(Map<String, Object> json) {
        DataSet ds = new DataSet();
        if (json == null)
            return ds;
        if (json.get("head") instanceof Map)
            ((Map<String, Object>) json.get("head")).forEach(ds.head()::setValue);
        if (json.get("body") instanceof List)
            for (Object item : (List<Object>) json.get("body")) {
                ds.append();
                ((Map<String, Object>) item).forEach(ds::setValue);
            }
        return ds;
    }

    private static Map<String, Object> toMap(DataRow row) {
        Map<String, Object> map = new LinkedHashMap<>();
        row.items().forEach((key, value) -> map.put(key,
                value == null || value instanceof Number || value instanceof Boolean ? value : DataRow.asText(value)));
        return map;
    }

}
