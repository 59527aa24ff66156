package site.obvoro.common.ui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

/** A screen's page: header, message, toolbar, content and footer, with its scripts. */
public class UICustomPage implements IPage {
    private final AbstractForm form;
    private final UIHeader header = new UIHeader();
    private final UIToolbar toolBar = new UIToolbar();
    private final UIComponent content = new UIComponent(null);
    private final UIFooter footer = new UIFooter();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private String message = "";

    public UICustomPage(AbstractForm form) {
        this.form = form;
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIToolbar getToolBar(AbstractForm form) {
        return toolBar;
    }

    public UIComponent getContent() {
        return content;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public void addScriptFile(String file) {
        scriptFiles.add(file);
    }

    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet);
    }

    /** The request's value of the field, kept in the buffer; else the value the buffer holds. */
    public String getValue(MemoryBuffer buff, String field) {
        String value = form.getRequest().getParameter(field);
        if (value == null)
            return buff.getString(field);
        buff.setValue(field, value);
        return value;
    }

    @Override
    public String execute() throws IOException {
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html>");
        html.println("<html><head><meta charset=\"utf-8\">");
        html.println("<title>" + HtmlWriter.escape(header.getPageTitle()) + "</title>");
        for (String file : scriptFiles)
            html.println("<script src=\"" + (file.startsWith("/") ? "" : "/") + HtmlWriter.escape(file) + "\"></script>");
        html.println("</head><body>");
        header.output(html);
        html.println("<div id=\"message\" class=\"message\">" + HtmlWriter.escape(message) + "</div>");
        toolBar.output(html);
        content.output(html);
        footer.output(html);
        html.println("<script>window.addEventListener('load', function () {");
        for (Consumer<HtmlWriter> code : scriptCodes)
            code.accept(html);
        html.println("});</script>");
        html.println("</body></html>");
        form.getResponse().setContentType("text/html;charset=UTF-8");
        form.getResponse().getWriter().print(html);
        return null;
    }

}
