// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import javax.servlet.http.HttpServletRequest;

/** The browser that sent the request. */
public class AppClient {
    private final HttpServletRequest request;

    public AppClient(HttpServletRequest request) {
        this.request = request;
    }

    public boolean isPhone() {
        String agent = request.getHeader("User-Agent");
        return agent != null && (agent.contains("iPhone") || agent.contains("Android") && agent.contains("Mobile"));
    }

}
