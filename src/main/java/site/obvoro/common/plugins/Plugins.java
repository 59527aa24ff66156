package site.obvoro.common.plugins;

import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetUrl;

/** The places where a customer's plug-in adds to a screen. */
public class Plugins {

    /**
     * Where a plug-in adds its own export links for the query svr of the screen's handler. The
     * customers' plug-ins are not part of the program (see README), so none is added.
     */
    public static void attachExport(IForm form, UISheetExportUrl section, ServiceSign svr, String funcCode) {
    }

    /** Where a plug-in adds its own links to a menu of the screen's handler; none is added (see attachExport). */
    public static void attachMenu(IForm form, UISheetUrl section, String funcCode) {
    }

}
