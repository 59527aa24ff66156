/*
 * Names the trade module's remote services as constants grouped by service class. Each constant is
 * a ServiceSign built from a "Class.method" string and TradeServices.class, and callers reach it
 * through the nested class and field, e.g. TradeServices.TAppTranOD.append. Every line follows
 * that one pattern, so adding a service is one more line with its exact name string.
 */
package site.obvoro.common.trade;

import cn.cerc.mis.client.ServiceSign;

/** The trade module's services, by class and method. */
public class TradeServices {

    /**
     * Only the string is handed to ServiceSign, not the Java field name, so the string's spelling
     * is what carries the service name.
     */
    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check", TradeServices.class);
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download", TradeServices.class);
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord", TradeServices.class);
    }

    /**
     * Names mix styles (append, update_status, SearchODInfo); each string keeps its own case and
     * underscores as written.
     */
    public static class TAppTranOD {
        public static final ServiceSign getCusOweAmount = new ServiceSign("TAppTranOD.getCusOweAmount", TradeServices.class);
        public static final ServiceSign append = new ServiceSign("TAppTranOD.append", TradeServices.class);
        public static final ServiceSign update_status = new ServiceSign("TAppTranOD.update_status", TradeServices.class);
        public static final ServiceSign SearchODInfo = new ServiceSign("TAppTranOD.SearchODInfo", TradeServices.class);
    }

    public static class TAppTranAG {
        public static final ServiceSign updateLock = new ServiceSign("TAppTranAG.updateLock", TradeServices.class);
        public static final ServiceSign update_status = new ServiceSign("TAppTranAG.update_status", TradeServices.class);
    }

    /**
     * update_status recurs in several nested classes; the class prefix in each string keeps them
     * apart, e.g. TAppTranBC.update_status versus TAppTranAG.update_status.
     */
    public static class TAppTranBC {
        public static final ServiceSign updateLock = new ServiceSign("TAppTranBC.updateLock", TradeServices.class);
        public static final ServiceSign update_status = new ServiceSign("TAppTranBC.update_status", TradeServices.class);
        public static final ServiceSign searchBCInfo = new ServiceSign("TAppTranBC.searchBCInfo", TradeServices.class);
    }

    public static class TAppTranAI {
        public static final ServiceSign update_status = new ServiceSign("TAppTranAI.update_status", TradeServices.class);
    }

    public static class TAppTranBE {
        public static final ServiceSign update_status = new ServiceSign("TAppTranBE.update_status", TradeServices.class);
        public static final ServiceSign SearchBEInfo = new ServiceSign("TAppTranBE.SearchBEInfo", TradeServices.class);
    }

    public static class TAppTranBG {
        public static final ServiceSign update_status = new ServiceSign("TAppTranBG.update_status", TradeServices.class);
    }

    /**
     * Every field is static final, so each ServiceSign is built once when its nested class is
     * first initialised and is then shared.
     */
    public static class TAppInspection {
        public static final ServiceSign search = new ServiceSign("TAppInspection.search", TradeServices.class);
        public static final ServiceSign save = new ServiceSign("TAppInspection.save", TradeServices.class);
        public static final ServiceSign update = new ServiceSign("TAppInspection.update", TradeServices.class);
    }
}
