// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.core;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A link: a site (form name or path) and its parameters; null parameters are left out. */
public class UrlRecord {
    private String site;
    private String name;
    private String target;
    private String id;
    private final Map<String, String> params = new LinkedHashMap<>();

    /** The windows a link may open in. */
    public enum Target {
        _blank
    }

    public UrlRecord setSite(String site) {
        this.site = site;
        return this;
    }

    /** The caption of the link. */
    public UrlRecord setName(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    /** The window the link opens in, such as Target._blank.name(); null for the same window. */
    public UrlRecord setTarget(String target) {
        this.target = target;
        return this;
    }

    public String getTarget() {
        return target;
    }

    /** The id of the link, by which a page's script finds it. */
    public UrlRecord setId(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public UrlRecord putParam(String key, String value) {
        params.put(key, value);
        return this;
    }

    public String getUrl() {
        StringBuilder url = new StringBuilder(site);
        String sep = site.contains("?") ? "&" : "?";
        for (Map.Entry<String, String> item : params.entrySet()) {
            if (item.getValue() == null)
                continue;
            url.append(sep).append(item.getKey()).append("=")
                    .append(URLEncoder.encode(item.getValue(), StandardCharsets.UTF_8));
            sep = "&";
        }
        return url.toString();
    }

    private String hintMsg;

    /** The question the user confirms before the link is followed. */
    public UrlRecord setHintMsg(String hintMsg) {
        this.hintMsg = hintMsg;
        return this;
    }

    public String getHintMsg() {
        return hintMsg;
    }

}
