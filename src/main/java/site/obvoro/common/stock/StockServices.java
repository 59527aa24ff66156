package site.obvoro.common.stock;

import cn.cerc.mis.client.ServiceSign;

/** The stock module's services, by class and method. */
public class StockServices {

    public static class TAppWHAccess {
        public static final ServiceSign download = new ServiceSign("TAppWHAccess.download");
        public static final ServiceSign save = new ServiceSign("TAppWHAccess.save");
    }

}
