package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Lines of help on the toolbar; each line is HTML as given. */
public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();

    public UISheetHelp(UIToolbar owner) {
        super(owner);
    }

    public void addLine(String line) {
        lines.add(line);
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"sheetHelp\">");
        for (String line : lines)
            html.println("<p>" + line + "</p>");
        html.println("</div>");
    }

}
