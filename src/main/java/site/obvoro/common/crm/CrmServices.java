package site.obvoro.common.crm;

import cn.cerc.mis.client.ServiceSign;

/** The customer (CRM) module's services, by class and method. */
public class CrmServices {

    public static class TAppTaskSaleForecast {
        public static final ServiceSign updateAvailableNum = new ServiceSign("TAppTaskSaleForecast.updateAvailableNum", CrmServices.class);
    }

}
