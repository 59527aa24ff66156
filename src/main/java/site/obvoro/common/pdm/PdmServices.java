/*
 * Names the products module's services that callers may invoke. Each nested class stands for one
 * service class, and each ServiceSign field holds its "Class.method" key together with
 * PdmServices.class. ApiCusPart is the one class with two methods, so it holds two signs. The key
 * text must spell the service's class and method exactly as written here.
 */
package site.obvoro.common.pdm;

import cn.cerc.mis.client.ServiceSign;

/** The products module's services, by class and method. */
public class PdmServices {

    public static class TAppPartInfo {
        public static final ServiceSign download_PartInfo = new ServiceSign("TAppPartInfo.download_PartInfo", PdmServices.class);
    }

    public static class ApiPartInfo {
        public static final ServiceSign openSinglePart = new ServiceSign("ApiPartInfo.openSinglePart", PdmServices.class);
    }

    public static class ApiCusPart {
        public static final ServiceSign appendPart_CusBySync = new ServiceSign("ApiCusPart.appendPart_CusBySync", PdmServices.class);
        public static final ServiceSign deletePart_Cus = new ServiceSign("ApiCusPart.deletePart_Cus", PdmServices.class);
    }

    public static class SvrPartDayTarget {
        public static final ServiceSign getArrivalAHData = new ServiceSign("SvrPartDayTarget.getArrivalAHData", PdmServices.class);
    }

    public static class SvrPartSecurity {
        public static final ServiceSign changeSecurityIt = new ServiceSign("SvrPartSecurity.changeSecurityIt", PdmServices.class);
    }

}
