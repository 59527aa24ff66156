package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/** The trade module's services, by class and method. */
public class TradeServices {

    public static class TAppTranOD {
        public static final ServiceSign getCusOweAmount = new ServiceSign("TAppTranOD.getCusOweAmount", TradeServices.class);
    }

}
