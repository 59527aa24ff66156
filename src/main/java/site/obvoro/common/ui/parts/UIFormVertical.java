package site.obvoro.common.ui.parts;

import cn.cerc.ui.core.UIComponent;

/** A form editing one record, a field a line; the page posts it with submitForm (js/common.js). */
public class UIFormVertical extends UIRecordForm {

    public UIFormVertical(UIComponent owner) {
        super(owner);
    }

    /** Copies the posted values of the fields into the current record. */
    public void readAll() {
        readFields(null);
    }

}
