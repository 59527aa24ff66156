// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.vcl;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;

/** An image. */
public class UIImage extends UIComponent {
    private String src;
    private String width;
    private String height;

    public UIImage(UIComponent owner) {
        super(owner);
    }

    public UIImage setSrc(String src) {
        this.src = src;
        return this;
    }

    @Override
    public void output(HtmlWriter html) {
        html.print("<img" + AbstractField.attribute("src", src) + AbstractField.attribute("width", width)
                + AbstractField.attribute("height", height) + " alt=\"选择\"/>");
    }

    /** An image not yet placed on a page; output() writes it where it is wanted. */
    public UIImage() {
        this(null);
    }

    public UIImage setWidth(String width) {
        this.width = width;
        return this;
    }

    public UIImage setHeight(String height) {
        this.height = height;
        return this;
    }

}
