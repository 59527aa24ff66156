package site.obvoro.common;

import cn.cerc.mis.core.Application;

/** An edition of the program (MyConfig.product()). */
public interface ProductImpl {

    /** The system name printed at the top of the PDF documents: the setting obvoro.product.pdf-sys-name. */
    default String pdfSysName() {
        return Application.getProperty("obvoro.product.pdf-sys-name", "");
    }

}
