/*
 * Holds the ServiceSign constants of the cloud warehouse module, one nested class per service
 * class. Each sign's text is the service class and method joined by a dot, and each is bound to
 * CsmServices.class. Callers invoke the services through these signs rather than by name strings.
 */
package site.obvoro.common.csm;

import cn.cerc.mis.client.ServiceSign;

/** The cloud warehouse (consignment) module's services, by class and method. */
public class CsmServices {

    public static class TAppPartStock {
        /**
         * Copies MakeNum_ and PlanNum_ of the caller's products into the stock rows of each
         * approved cloud warehouse corp.
         */
        public static final ServiceSign syncCsmMRP = new ServiceSign("TAppPartStock.syncCsmMRP", CsmServices.class);
    }

    public static class SvrStockCW {
        public static final ServiceSign Download = new ServiceSign("SvrStockCW.Download", CsmServices.class);
        /**
         * Append refuses a net_cw_code_ that is empty or already kept by the corp.
         */
        public static final ServiceSign Append = new ServiceSign("SvrStockCW.Append", CsmServices.class);
    }

    public static class SvrTranAQ {
        public static final ServiceSign searchAQ = new ServiceSign("SvrTranAQ.searchAQ", CsmServices.class);
        /**
         * Marks each taken receipt line with the target document's number so it is not offered
         * again.
         */
        public static final ServiceSign appendAOFromAQ = new ServiceSign("SvrTranAQ.appendAOFromAQ", CsmServices.class);
    }

    public static class SvrTranBQ {
        public static final ServiceSign searchBQ = new ServiceSign("SvrTranBQ.searchBQ", CsmServices.class);
        public static final ServiceSign appendBOFromBQ = new ServiceSign("SvrTranBQ.appendBOFromBQ", CsmServices.class);
    }

    public static class SvrTranIW {
        public static final ServiceSign searchIwByAb = new ServiceSign("SvrTranIW.searchIwByAb", CsmServices.class);
    }

    public static class SvrTranOW {
        /**
         * Answers an empty data set when no outbound application matches origin_no_.
         */
        public static final ServiceSign download = new ServiceSign("SvrTranOW.download", CsmServices.class);
    }
}
