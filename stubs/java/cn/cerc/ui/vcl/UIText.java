// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

/** A piece of HTML, written as it is given. */
public class UIText extends UIComponent {
    private String text = "";

    public UIText() {
        super(null);
    }

    public UIText(UIComponent owner) {
        super(owner);
    }

    public UIText setText(String text) {
        this.text = text;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.println(text);
    }

}
