// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** An HTML form posted to its action, or back to the page's own address when it has none. */
public class UIForm extends UIComponent {
    private final Map<String, String> hiddens = new LinkedHashMap<>();
    private String action;
    private String cssClass;
    private String enctype;

    public UIForm(UIComponent owner) {
        super(owner);
    }

    public void addHidden(String name, String value) {
        hiddens.put(name, value);
    }

    /** The address the form posts to, such as Form.handler. */
    public UIForm setAction(String action) {
        this.action = action;
        return this;
    }

    /** Kept for the callers: the form is always posted. */
    public UIForm setMethod(String method) {
        return this;
    }

    /** How the form is posted, such as multipart/form-data for a file. */
    public UIForm setEnctype(String enctype) {
        this.enctype = enctype;
        return this;
    }

    public UIForm setCssClass(String cssClass) {
        this.cssClass = cssClass;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<form method=\"post\"");
        if (action != null)
            html.print(" action=\"" + HtmlWriter.escape(action) + "\"");
        if (getId() != null)
            html.print(" id=\"" + HtmlWriter.escape(getId()) + "\"");
        if (cssClass != null)
            html.print(" class=\"" + HtmlWriter.escape(cssClass) + "\"");
        if (enctype != null)
            html.print(" enctype=\"" + HtmlWriter.escape(enctype) + "\"");
        html.println(">");
        for (Map.Entry<String, String> item : hiddens.entrySet())
            html.println(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
                    HtmlWriter.escape(item.getKey()), HtmlWriter.escape(item.getValue())));
        super.output(html);
        html.println("</form>");
    }

}
