// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

public class StringField extends AbstractField {

    public StringField(UIComponent owner, String name, String field) {
        this(owner, name, field, 4);
    }

    public StringField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

}
