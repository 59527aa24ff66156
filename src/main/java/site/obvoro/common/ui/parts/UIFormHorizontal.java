package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;

/** A form of fields showing a record set by setRecord, with its buttons under them. */
public class UIFormHorizontal extends UIRecordForm {
    private final MemoryBuffer buff;
    private UIComponent buttons;

    public UIFormHorizontal(UIComponent owner, MemoryBuffer buff) {
        super(owner);
        this.buff = buff;
    }

    public MemoryBuffer getBuffer() {
        return buff;
    }

    /** The owner of the form's buttons, written after the fields. */
    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this);
        return buttons;
    }

    /**
     * Copies the request's values of the fields into the record, keeping them in the buffer, and
     * returns the button that was pressed, or null when none was (the page is only shown).
     */
    public ButtonField readAll() {
        readFields(buff);
        if (buttons == null)
            return null;
        for (UIComponent item : buttons.getComponents()) {
            if (item instanceof ButtonField) {
                ButtonField button = (ButtonField) item;
                if (button.getValue().equals(getRequest().getParameter(button.getField())))
                    return button;
            }
        }
        return null;
    }

}
