package site.obvoro.common.ui.parts;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A section of the toolbar holding figures (StrongItem), under a caption when one is set. */
public class UISheetLine extends UIComponent {
    private String caption;

    public UISheetLine(UIComponent owner) {
        super(owner);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"sheetLine\">");
        if (caption != null)
            html.println("<h4>" + HtmlWriter.escape(caption) + "</h4>");
        super.output(html);
        html.println("</div>");
    }

}
