package site.obvoro.common.ui.parts;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/**
 * The page's title and the links back to the menu and the screens it came from; it carries the
 * session of the page's user, so services may be called with it.
 */
public class UIHeader extends UIComponent implements IHandle {
    private final Map<String, String> leftMenus = new LinkedHashMap<>();
    private String pageTitle = "";
    private ISession session;

    public UIHeader() {
        super(null);
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public void addLeftMenu(String url, String caption) {
        leftMenus.put(url, caption);
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<header><a href=\"/\">首页</a>");
        for (Map.Entry<String, String> item : leftMenus.entrySet())
            html.print(String.format(" &gt; <a href=\"%s\">%s</a>", HtmlWriter.escape(item.getKey()),
                    HtmlWriter.escape(item.getValue())));
        html.println("<h1>" + HtmlWriter.escape(pageTitle) + "</h1></header>");
    }

}
