package site.obvoro.common;

import cn.cerc.mis.core.Application;

/** The edition of the program that runs. */
public class ProductImpl {

    /** The system name printed at the top of the PDF documents: the setting obvoro.product.pdf-sys-name. */
    public String pdfSysName() {
        return Application.getProperty("obvoro.product.pdf-sys-name", "");
    }
}
