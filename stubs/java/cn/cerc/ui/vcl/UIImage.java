// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** An image. */
public class UIImage extends UIComponent {
    private String src;

    public UIImage(UIComponent owner) {
        super(owner);
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<img" + AbstractField.attribute("src", src) + " alt=\"选择\"/>");
    }

}
