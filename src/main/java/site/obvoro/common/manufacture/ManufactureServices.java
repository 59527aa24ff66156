/*
 * Names the manufacturing services that callers may invoke. Each nested class stands for one
 * service class, and each ServiceSign holds its "Class.method" key together with
 * ManufactureServices.class.
 */
package site.obvoro.common.manufacture;

import cn.cerc.mis.client.ServiceSign;

/** The manufacturing module's services, by class and method. */
public class ManufactureServices {

    public static class TAppODToTB {
        public static final ServiceSign updateReject = new ServiceSign("TAppODToTB.updateReject", ManufactureServices.class);
    }

    public static class TAppTranBA {
        public static final ServiceSign downloadLotNo = new ServiceSign("TAppTranBA.downloadLotNo", ManufactureServices.class);
    }

}
