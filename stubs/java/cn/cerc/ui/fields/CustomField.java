// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

/** A column of a grid whose cells the page writes (createText). */
public class CustomField extends AbstractField {

    public CustomField(UIComponent owner, String name, int width) {
        super(owner, name, "", width);
    }

}
