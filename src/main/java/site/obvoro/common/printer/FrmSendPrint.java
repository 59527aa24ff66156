// Stands in for the program's print page, which sends a print job to the print host and its
// printers (see README): this page only shows the job the screen left and leads back to it.
package site.obvoro.common.printer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.vcl.UIText;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;

/** The print job in the user's FrmSendPrint buffer (command, printClassName, tbNo, params, lastUrl). */
@Component
@Scope("prototype")
public class FrmSendPrint extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            page.getHeader().addLeftMenu(buff.getString("lastUrl"), "返回");
            page.getHeader().setPageTitle("发送打印");
            page.setMessage("打印服务不在本程序中，打印任务未发送");
            for (String field : new String[] { "command", "printClassName", "tbNo", "params" })
                new UIText(page.getContent()).setText(String.format("<p>%s: %s</p>", field,
                        HtmlWriter.escape(buff.getString(field))));
        }
        return page;
    }

}
