// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

/** Whether the signed-in user holds an option of a right (see PassportRecord). */
public class SecurityPolice {

    public static boolean check(IHandle handle, String permission, String option) {
        PassportRecord passport = new PassportRecord(handle, permission);
        switch (option) {
        case "append":
            return passport.isAppend();
        case "finish":
            return passport.isFinish();
        case "cancel":
            return passport.isCancel();
        case "output":
            return passport.isOutput();
        case "recycle":
            return passport.isRecycle();
        default:
            return passport.isExecute();
        }
    }

}
