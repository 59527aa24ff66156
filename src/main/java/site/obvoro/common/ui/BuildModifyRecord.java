/*
 * Edits one line of a document on its own page and, when a save is posted, writes the change back
 * through the modify service. The document is downloaded again on every request. The chosen line
 * is copied into a separate record that the form edits. Only the fields the post carries are
 * copied back into that line before the whole document goes to the service.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The page that edits one line (it) of the document being edited (<formId>.modify's tbNo): the
 * screen makes its fields; a post (opera=save) writes the values of the fields into the line, and
 * the document is saved by the modify service, back to the document's page.
 */
public abstract class BuildModifyRecord {

    public abstract void initScript(UIComponent document, UIFormVertical search);

    public abstract void initFields(UIFormVertical form, DataRow record);

    /** Called with the whole document before it is saved. */
    public abstract void beforePost(DataSet dataIn);

    public abstract void initRight(UIToolbar toolbar);

    public IPage build(UICustomPage page, AbstractForm form, String formId, String downloadService,
            String modifyService) {
        // This is the buffer the document page keeps under <formId>.modify, so tbNo and it come
        // from the request or else from what that page stored, and the msg set below is shown by
        // that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String it = page.getValue(buff, "it");
            ServiceSign svr = new ServiceSign(downloadService).callLocal(form, DataRow.of("TBNo_", tbNo));
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataSet dataIn = svr.dataOut();
            if (!dataIn.locate("It_", it))
                return page.setMessage(String.format("找不到序号为 %s 的记录", it));
            DataRow line = dataIn.current();
            // The form works on a copy, so the document's line changes only in the post step;
            // Status_ is added from the head so the field and script hooks can read it.
            DataRow record = new DataRow().copyValues(line);
            record.setValue("Status_", dataIn.head().getString("Status_"));

            UIFormVertical edit = new UIFormVertical(page.getContent());
            edit.setId("form1");
            edit.setAction(formId + ".modifyBody");
            edit.setRecord(record);
            initFields(edit, record);
            if (dataIn.head().getInt("Status_") == 0)
                new ButtonField(edit, "保存", "opera", "save");
            initScript(page.getContent(), edit);
            initRight(page.getToolBar(form));

            if (!"save".equals(form.getRequest().getParameter("opera")))
                return page;
            edit.readAll();
            // Only fields present in the post are copied into the line: with Num_ and Remark_ on
            // the form and only Num_=5 posted, the line's Remark_ keeps its downloaded value.
            for (UIComponent item : edit.getComponents())
                if (item instanceof AbstractField && form.getRequest().getParameter(((AbstractField) item).getField()) != null)
                    line.setValue(((AbstractField) item).getField(), record.getValue(((AbstractField) item).getField()));
            beforePost(dataIn);
            ServiceSign result = new ServiceSign(modifyService).callLocal(form, dataIn);
            if (result.isFail())
                return page.setMessage(result.message());
            buff.setValue("msg", "修改成功！");
            return new RedirectPage(form, formId + ".modify");
        }
    }

}
