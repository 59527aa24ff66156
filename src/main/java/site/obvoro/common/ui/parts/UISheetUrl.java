/*
 * Collects UrlRecord links and writes them in a div of the CSS class (sheetUrl unless changed),
 * under an optional escaped caption, one paragraph per link in the order added. A link comes in
 * either as a record the caller built or as an empty one that addUrl creates for the caller to
 * fill.
 */
package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

/** Links on the toolbar, one a line. */
public class UISheetUrl extends UIComponent {
    private final List<UrlRecord> urls = new ArrayList<>();
    private String caption;
    private String cssClass = "sheetUrl";

    public UISheetUrl(UIToolbar owner) {
        super(owner);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * Returns the record it was given so the caller can go on setting it; adding one record twice
     * lists it twice.
     */
    public UrlRecord addUrl(UrlRecord url) {
        urls.add(url);
        return url;
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    /** A new link; its site and name are set on it. */
    public UrlRecord addUrl() {
        UrlRecord url = new UrlRecord();
        urls.add(url);
        return url;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"" + HtmlWriter.escape(cssClass) + "\">");
        if (caption != null)
            html.println("<h4>" + HtmlWriter.escape(caption) + "</h4>");
        for (UrlRecord url : urls) {
            html.print("<p><a href=\"" + HtmlWriter.escape(url.getUrl()) + "\"");
            // The id, target and confirm prompt are each written only when not null, so a plain
            // link carries only its href.
            if (url.getId() != null)
                html.print(" id=\"" + HtmlWriter.escape(url.getId()) + "\"");
            if (url.getTarget() != null)
                html.print(" target=\"" + HtmlWriter.escape(url.getTarget()) + "\"");
            // With a hint, onclick returns the result of confirm, so the link is followed only
            // when the user accepts the prompt.
            if (url.getHintMsg() != null)
                html.print(" onclick=\"return confirm('" + HtmlWriter.escape(url.getHintMsg()) + "')\"");
            html.println(">" + HtmlWriter.escape(url.getName()) + "</a></p>");
        }
        html.println("</div>");
    }

}
