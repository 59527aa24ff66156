/*
 * Names the TAppSupInfo service's Download, Append and Modify methods as ServiceSign constants,
 * each built with ScmServices.class as its second argument.
 */
package site.obvoro.common.scm;

import cn.cerc.mis.client.ServiceSign;

/** The supplier module's services, by class and method. */
public class ScmServices {

    public static class TAppSupInfo {
        public static final ServiceSign Download = new ServiceSign("TAppSupInfo.Download", ScmServices.class);
        public static final ServiceSign Append = new ServiceSign("TAppSupInfo.Append", ScmServices.class);
        public static final ServiceSign Modify = new ServiceSign("TAppSupInfo.Modify", ScmServices.class);
    }

}
