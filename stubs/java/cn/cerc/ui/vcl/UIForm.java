// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** An HTML form posted back to the page's own address unless its script says otherwise. */
public class UIForm extends UIComponent {
    private final Map<String, String> hiddens = new LinkedHashMap<>();

    public UIForm(UIComponent owner) {
        super(owner);
    }

    public void addHidden(String name, String value) {
        hiddens.put(name, value);
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<form method=\"post\"");
        if (getId() != null)
            html.print(" id=\"" + HtmlWriter.escape(getId()) + "\"");
        html.println(">");
        for (Map.Entry<String, String> item : hiddens.entrySet())
            html.println(String.format("<input type=\"hidden\" name=\"%s\" value=\"%s\"/>",
                    HtmlWriter.escape(item.getKey()), HtmlWriter.escape(item.getValue())));
        super.output(html);
        html.println("</form>");
    }

}
