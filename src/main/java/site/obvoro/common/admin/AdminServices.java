/*
 * Names the admin module's services as constants, with one nested class per service class and one
 * ServiceSign per method, each built from its "Class.method" string so that callers refer to a
 * constant rather than writing the name out.
 */
package site.obvoro.common.admin;

import cn.cerc.mis.client.ServiceSign;

/** The admin module's services, by class and method. */
public class AdminServices {

    public static class ApiUserInfo {
        /**
         * Built from the name alone, as TAppVineOptions.saveOption is; the other signs here also
         * pass AdminServices.class.
         */
        public static final ServiceSign loadList = new ServiceSign("ApiUserInfo.loadList");
    }

    public static class TAppTBOptions {
        public static final ServiceSign DeptDefault = new ServiceSign("TAppTBOptions.DeptDefault", AdminServices.class);
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled", AdminServices.class);
        public static final ServiceSign GetAllowDraftPrint = new ServiceSign("TAppTBOptions.GetAllowDraftPrint", AdminServices.class);
        public static final ServiceSign getLotNoSource = new ServiceSign("TAppTBOptions.getLotNoSource", AdminServices.class);
    }

    public static class SvrSalaryFuncColDefine {
        public static final ServiceSign getEnableFields = new ServiceSign("SvrSalaryFuncColDefine.getEnableFields",
                AdminServices.class);
    }

    public static class TAppVineOptions {
        public static final ServiceSign saveOption = new ServiceSign("TAppVineOptions.saveOption");
    }

    public static class SvrUserLogs {
        public static final ServiceSign Search = new ServiceSign("SvrUserLogs.Search", AdminServices.class);
    }

}
