// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.other;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** A link of a menu. */
public class UrlMenu extends UIComponent {
    private String name = "";
    private String url = "";
    private String cssStyle;

    public UrlMenu(UIComponent owner) {
        super(owner);
    }

    public UrlMenu setName(String name) {
        this.name = name;
        return this;
    }

    public UrlMenu setUrl(String url) {
        this.url = url;
        return this;
    }

    public UrlMenu setCssStyle(String cssStyle) {
        this.cssStyle = cssStyle;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println(String.format("<a href=\"%s\"%s>%s</a>", HtmlWriter.escape(url),
                AbstractField.attribute("style", cssStyle), HtmlWriter.escape(name)));
    }

}
