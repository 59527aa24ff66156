/*
 * Names each finance service as a ServiceSign constant, one nested class per service and one
 * constant per method, each built from the text "Class.method" and FinanceServices.class. The
 * method part keeps the case of the shown services' methods: Search and save are CashTran's,
 * update_status and updateLock are FinanceTran's, and search, append, modify and delete are those
 * of SvrReceiveDispatch and SvrStockOffsetAccount.
 */
package site.obvoro.common.finance;

import cn.cerc.mis.client.ServiceSign;

/** The finance module's services, by class and method. */
public class FinanceServices {

    /**
     * TAppTranAP and TAppTranAR carry the same four method names, the ones CashTran and
     * FinanceTran offer.
     */
    public static class TAppTranAP {
        public static final ServiceSign Search = new ServiceSign("TAppTranAP.Search", FinanceServices.class);
        public static final ServiceSign save = new ServiceSign("TAppTranAP.save", FinanceServices.class);
        public static final ServiceSign updateLock = new ServiceSign("TAppTranAP.updateLock", FinanceServices.class);
        public static final ServiceSign update_status = new ServiceSign("TAppTranAP.update_status", FinanceServices.class);
    }

    public static class TAppTranAR {
        public static final ServiceSign Search = new ServiceSign("TAppTranAR.Search", FinanceServices.class);
        public static final ServiceSign save = new ServiceSign("TAppTranAR.save", FinanceServices.class);
        public static final ServiceSign updateLock = new ServiceSign("TAppTranAR.updateLock", FinanceServices.class);
        public static final ServiceSign update_status = new ServiceSign("TAppTranAR.update_status", FinanceServices.class);
    }

    /**
     * Unlike the two groups above, this one has append, delete and search_FY in place of Search
     * and save.
     */
    public static class TAppTranFY {
        public static final ServiceSign append = new ServiceSign("TAppTranFY.append", FinanceServices.class);
        public static final ServiceSign delete = new ServiceSign("TAppTranFY.delete", FinanceServices.class);
        public static final ServiceSign search_FY = new ServiceSign("TAppTranFY.search_FY", FinanceServices.class);
        public static final ServiceSign updateLock = new ServiceSign("TAppTranFY.updateLock", FinanceServices.class);
        public static final ServiceSign update_status = new ServiceSign("TAppTranFY.update_status", FinanceServices.class);
    }

    /**
     * These match the four public methods of SvrReceiveDispatch; its search also answers the tag
     * names in the head.
     */
    public static class SvrReceiveDispatch {
        public static final ServiceSign search = new ServiceSign("SvrReceiveDispatch.search", FinanceServices.class);
        public static final ServiceSign append = new ServiceSign("SvrReceiveDispatch.append", FinanceServices.class);
        public static final ServiceSign modify = new ServiceSign("SvrReceiveDispatch.modify", FinanceServices.class);
        public static final ServiceSign delete = new ServiceSign("SvrReceiveDispatch.delete", FinanceServices.class);
    }

    /**
     * SvrStockOffsetAccount has no modify, so a row's codes change only by a delete followed by an
     * append.
     */
    public static class SvrStockOffsetAccount {
        public static final ServiceSign search = new ServiceSign("SvrStockOffsetAccount.search", FinanceServices.class);
        public static final ServiceSign append = new ServiceSign("SvrStockOffsetAccount.append", FinanceServices.class);
        public static final ServiceSign delete = new ServiceSign("SvrStockOffsetAccount.delete", FinanceServices.class);
    }

}
