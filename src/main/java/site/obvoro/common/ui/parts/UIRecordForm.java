package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.RecordOwner;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.ui.UICustomPage;

/** A form on a page whose fields show, and post back, the values of one record. */
public abstract class UIRecordForm extends UIForm implements RecordOwner {
    private DataRow record = new DataRow();

    protected UIRecordForm(UIComponent owner) {
        super(owner);
    }

    @Override
    public DataRow current() {
        return record;
    }

    /** The record the fields show and readAll fills. */
    public void setRecord(DataRow record) {
        this.record = record;
    }

    protected HttpServletRequest getRequest() {
        return UICustomPage.formOf(this).getRequest();
    }

    /**
     * Copies the request's values of the fields into the record, and into the buffer when one is
     * given. A field the request lacks keeps its value, or takes the buffer's when that holds one;
     * a box not ticked on a post reads false.
     */
    protected void readFields(MemoryBuffer buff) {
        HttpServletRequest request = getRequest();
        boolean posted = "POST".equalsIgnoreCase(request.getMethod());
        for (UIComponent item : getComponents()) {
            if (!(item instanceof AbstractField))
                continue;
            AbstractField field = (AbstractField) item;
            readField(request, buff, field.getField());
            if (field instanceof CodeNameField)
                readField(request, buff, ((CodeNameField) field).getNameField());
            else if (field instanceof BooleanField && posted && request.getParameter(field.getField()) == null) {
                record.setValue(field.getField(), false);
                if (buff != null)
                    buff.setValue(field.getField(), false);
            }
        }
    }

    private void readField(HttpServletRequest request, MemoryBuffer buff, String field) {
        String value = request.getParameter(field);
        if (value != null) {
            record.setValue(field, value);
            if (buff != null)
                buff.setValue(field, value);
        } else if (buff != null && !buff.getString(field).isEmpty()) {
            record.setValue(field, buff.getString(field));
        }
    }

}
