// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** A link: its site and parameters; without a site there is no link. */
public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String site;

    public UIUrl(UIComponent owner) {
        super(owner);
    }

    /** The site, formatted with the args when any are given; null leaves the link out. */
    public UIUrl setSite(String format, Object... args) {
        this.site = format == null || args.length == 0 ? format : String.format(format, args);
        return this;
    }

    /** The window the link opens in, such as _blank. */
    public UIUrl setTarget(String target) {
        url.setTarget(target);
        return this;
    }

    public String getTarget() {
        return url.getTarget();
    }

    public UIUrl putParam(String key, String value) {
        url.putParam(key, value);
        return this;
    }

    /** The address with its parameters, or null when there is no site. */
    public String getHref() {
        return site == null ? null : url.setSite(site).getUrl();
    }

}
