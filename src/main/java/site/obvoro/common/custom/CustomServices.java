/*
 * Holds the ServiceSign constants of services built for single customers. Each nested class groups
 * the signs of one service class, with texts of the form class.method.
 */
package site.obvoro.common.custom;

import cn.cerc.mis.client.ServiceSign;

/** Services made for single customers, by class and method. */
public class CustomServices {

    /**
     * These are served by TApp171005Barcode, which binds scanned serial numbers to boxes of
     * picking lists.
     */
    public static class TApp171005Barcode {
        public static final ServiceSign searchSerialNumber = new ServiceSign("TApp171005Barcode.searchSerialNumber", CustomServices.class);
        public static final ServiceSign inspectBarcode = new ServiceSign("TApp171005Barcode.inspectBarcode", CustomServices.class);
        /**
         * saveBarcode runs inspectBarcode first, so a serial number that is already bound fails
         * before any row is written.
         */
        public static final ServiceSign saveBarcode = new ServiceSign("TApp171005Barcode.saveBarcode", CustomServices.class);
        public static final ServiceSign deleteBarcode = new ServiceSign("TApp171005Barcode.deleteBarcode", CustomServices.class);
        public static final ServiceSign getSerialNumberList = new ServiceSign("TApp171005Barcode.getSerialNumberList", CustomServices.class);
    }

}
