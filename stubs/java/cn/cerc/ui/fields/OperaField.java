// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.ui.fields;

import cn.cerc.ui.core.UIComponent;

/** The column of a grid holding a link for each row, showing 内容 unless given another text. */
public class OperaField extends AbstractField {

    public OperaField(UIComponent owner) {
        super(owner, "操作", "opera", 3);
        setValue("内容");
    }

}
