/*
 * Holds one ServiceSign per remote service, grouped in a nested class per service class, each
 * named "Class.method" and tied to CrmServices.
 */
package site.obvoro.common.crm;

import cn.cerc.mis.client.ServiceSign;

/** The customer module's services, by class and method. */
public class CrmServices {

    public static class TAppTaskSaleForecast {
        public static final ServiceSign updateAvailableNum = new ServiceSign("TAppTaskSaleForecast.updateAvailableNum", CrmServices.class);
    }

    public static class TAppCusInfo {
        public static final ServiceSign Download = new ServiceSign("TAppCusInfo.Download", CrmServices.class);
    }

    public static class SvrCusCreditLimit {
        public static final ServiceSign syncErpCredit = new ServiceSign("SvrCusCreditLimit.syncErpCredit", CrmServices.class);
    }

}
