// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

/** What this server runs. */
public class ServerConfig {

    /**
     * The application the server was built as: empty, since this program is not the cloud
     * warehouse application ("csm"), whose tables it does not have.
     */
    public static String getAppOriginal() {
        return "";
    }

    /** Whether this server is not the cloud warehouse application (see getAppOriginal). */
    public static boolean isNotCsmOriginal() {
        return !"csm".equals(getAppOriginal());
    }

}
