package site.obvoro.common.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.core.RecordOwner;

/** A form of fields showing a record set by setRecord, with its buttons under them. */
public class UIFormHorizontal extends UIRecordForm {
    private final MemoryBuffer buff;
    private UIComponent buttons;
    private UIComponent expender;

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

    /** The owner of further fields of the form, written after its own and showing the same record. */
    public UIComponent getExpender() {
        if (expender == null)
            expender = new Expender(this);
        return expender;
    }

    private class Expender extends UIComponent implements RecordOwner {
        Expender(UIComponent owner) {
            super(owner);
        }

        @Override
        public DataRow current() {
            return UIFormHorizontal.this.current();
        }
    }

}
