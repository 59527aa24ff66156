// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

/** A number: its value in a grid, a number input on a form. */
public class DoubleField extends AbstractField {

    public DoubleField(UIComponent owner, String name, String field) {
        this(owner, name, field, 4);
    }

    public DoubleField(UIComponent owner, String name, String field, int width) {
        super(owner, name, field, width);
    }

    @Override
    protected String inputType() {
        return "number";
    }

    @Override
    protected String attributes() {
        return " step=\"any\"" + super.attributes();
    }

}
