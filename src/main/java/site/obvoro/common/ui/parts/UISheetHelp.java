package site.obvoro.common.ui.parts;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** Lines of help on the toolbar, under a caption when one is set; each line is HTML as given. */
public class UISheetHelp extends UIComponent {
    private final List<String> lines = new ArrayList<>();
    private String caption;

    public UISheetHelp(UIToolbar owner) {
        super(owner);
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void addLine(String line) {
        lines.add(line);
    }

    /** A line made by String.format; the args are text, escaped before they are put in. */
    public void addLine(String format, Object... args) {
        Object[] texts = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            texts[i] = HtmlWriter.escape(args[i] == null ? "" : String.valueOf(args[i]));
        lines.add(String.format(format, texts));
    }

    @Override
    public void output(HtmlWriter html) {
        html.println("<div class=\"sheetHelp\">");
        if (caption != null)
            html.println("<h4>" + HtmlWriter.escape(caption) + "</h4>");
        for (String line : lines)
            html.println("<p>" + line + "</p>");
        html.println("</div>");
    }

    /** The help lines; a line added to the list is shown. */
    public List<String> getLines() {
        return lines;
    }

}
