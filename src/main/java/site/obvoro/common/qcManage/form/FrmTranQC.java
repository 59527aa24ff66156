// Stands in for the quality module (see README), which is not part of this program: sending a
// document to inspection (送检) opens that module's screen, which answers 404 here.
package site.obvoro.common.qcManage.form;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import site.obvoro.common.core.BufferType;

/** The quality module's inspection documents (质检单), which other documents are sent to (送检). */
public class FrmTranQC {

    /**
     * Sends document tbNo of the screen formId to inspection: the quality module's screen opens a
     * new inspection of it; without a number the user goes back to formId with a message.
     */
    public static IPage submission(AbstractForm form, String formId, String tbNo) throws DataException {
        if (Utils.isEmpty(tbNo)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), formId + ".modify")) {
                buff.setValue("msg", "送检单号不允许为空！");
            }
            return new RedirectPage(form, formId + ".modify");
        }
        return new RedirectPage(form, "FrmTranQC.appendHead").put("srcForm", formId).put("srcNo", tbNo);
    }

}
