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
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * A screen's page: header, message, toolbar, content and footer, with its scripts. Every page
 * loads js/common.js, the functions any page may call, before its own script files.
 */
public class UICustomPage implements IPage {
    private static final String COMMON_SCRIPT = "js/common.js";
    private final AbstractForm form;
    private final UIHeader header = new UIHeader();
    private final UIToolbar toolBar = new UIToolbar();
    private final UIComponent content;
    private final UIFooter footer = new UIFooter();
    private final List<String> scriptFiles = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private String message = "";

    public UICustomPage(AbstractForm form) {
        this.form = form;
        this.content = new Content(form);
        header.setSession(form.getSession());
    }

    /** The content of a page, which knows the form whose request the page answers. */
    private static class Content extends UIComponent {
        private final AbstractForm form;

        Content(AbstractForm form) {
            super(null);
            this.form = form;
        }
    }

    /** The form whose page holds the component in its content. */
    public static AbstractForm formOf(UIComponent component) {
        for (UIComponent item = component; item != null; item = item.getOwner())
            if (item instanceof Content)
                return ((Content) item).form;
        throw new IllegalStateException("the component is not in the content of a page");
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIToolbar getToolBar(AbstractForm form) {
        return toolBar;
    }

    public UIToolbar getToolBar() {
        return toolBar;
    }

    public AbstractForm getForm() {
        return form;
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

    /** Kept for the callers: the program carries no style sheets (see DESIGN), so none is linked. */
    /** Script written outside the load handler, such as variables and functions of the page. */
    public void addScriptFunction(Consumer<HtmlWriter> function) {
        scriptFunctions.add(function);
    }

    public void addCssFile(String file) {
    }

    /** Puts a value in the request's attributes, where the form's handlers read it. */
    public void add(String key, Object value) {
        form.getRequest().setAttribute(key, value);
    }

    /** A form on the content, to edit one record. */
    public UIFormVertical createForm() {
        UIFormVertical result = new UIFormVertical(content);
        result.setId("form1");
        return result;
    }

    /** A search form on the content; its values are kept in the buffer. */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        UIFormHorizontal result = new UIFormHorizontal(content, buff);
        result.setId("search");
        return result;
    }

    /** While the form of that id is being submitted, the message says so; no id, no message. */
    public void setSearchWaitingId(String id) {
        if (id.isEmpty())
            return;
        addScriptCode(html -> html.println(String.format("document.getElementById('%s').addEventListener('submit',"
                + " function () { document.getElementById('message').textContent = '正在处理，请稍候...'; });", id)));
    }

    public UICustomPage setMessage(String message) {
        this.message = message;
        return this;
    }

    /** Writes HTML at the end of the content. */
    public void appendContent(Consumer<HtmlWriter> writer) {
        new UIComponent(content) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
    }

    /** The page itself, which holds the content. */
    public UICustomPage getDocument() {
        return this;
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
        html.println("<script src=\"/" + COMMON_SCRIPT + "\"></script>");
        for (String file : scriptFiles)
            html.println("<script src=\"" + (file.startsWith("/") ? "" : "/") + HtmlWriter.escape(file) + "\"></script>");
        html.println("</head><body>");
        header.output(html);
        html.println("<div id=\"message\" class=\"message\">" + message + "</div>");
        toolBar.output(html);
        content.output(html);
        footer.output(html);
        if (!scriptFunctions.isEmpty()) {
            html.println("<script>");
            for (Consumer<HtmlWriter> function : scriptFunctions)
                function.accept(html);
            html.println("</script>");
        }
        html.println("<script>window.addEventListener('load', function () {");
        for (Consumer<HtmlWriter> code : scriptCodes)
            code.accept(html);
        html.println("});</script>");
        html.println("</body></html>");
        form.getResponse().setContentType("text/html;charset=UTF-8");
        form.getResponse().getWriter().print(html);
        return null;
    }

    public String getMessage() {
        return message;
    }

    /** A search form on the content whose values are not kept. */
    public UIFormHorizontal createSearch() {
        return createSearch(null);
    }

}
