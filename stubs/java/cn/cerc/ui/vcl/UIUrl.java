// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;

/** A link: its site and parameters; without a site there is no link. */
public class UIUrl extends UIComponent {
    private final UrlRecord url = new UrlRecord();
    private String site;
    private String href;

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

    /** The address as given, instead of a site and parameters. */
    public UIUrl setHref(String href) {
        this.href = href;
        return this;
    }

    /** The address with its parameters, or null when there is no site. */
    public String getHref() {
        if (href != null)
            return href;
        return site == null ? null : url.setSite(site).getUrl();
    }

    /** As a link holding its children (made on it with it as owner). */
    @Override
    public void output(HtmlWriter html) {
        html.print("<a" + AbstractField.attribute("href", getHref()) + ">");
        super.output(html);
        html.print("</a>");
    }

}
