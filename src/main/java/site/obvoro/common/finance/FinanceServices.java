package site.obvoro.common.finance;

import cn.cerc.mis.client.ServiceSign;

/** The finance module's services, by class and method. */
public class FinanceServices {

    public static class SvrReceiveDispatch {
        public static final ServiceSign search = new ServiceSign("SvrReceiveDispatch.search", FinanceServices.class);
        public static final ServiceSign append = new ServiceSign("SvrReceiveDispatch.append", FinanceServices.class);
        public static final ServiceSign modify = new ServiceSign("SvrReceiveDispatch.modify", FinanceServices.class);
        public static final ServiceSign delete = new ServiceSign("SvrReceiveDispatch.delete", FinanceServices.class);
    }

    public static class SvrStockOffsetAccount {
        public static final ServiceSign search = new ServiceSign("SvrStockOffsetAccount.search", FinanceServices.class);
        public static final ServiceSign append = new ServiceSign("SvrStockOffsetAccount.append", FinanceServices.class);
        public static final ServiceSign delete = new ServiceSign("SvrStockOffsetAccount.delete", FinanceServices.class);
    }

}
