/*
 * Builds a session that matches the caller's except for its corp number, so queries filtered by
 * getCorpNo() read and write corpNo's rows.
 */
package site.obvoro.common.admin;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

/** The caller's session, acting on another corp (a cloud warehouse company) of this program. */
public class RemoteToken extends Handle {

    public RemoteToken(IHandle handle, String corpNo) {
        ISession session = handle.getSession();
        // The user code, name and token are read from the caller's session each time they are
        // asked for, not copied when the token is built.
        setSession(new ISession() {
            @Override
            public String getCorpNo() {
                return corpNo;
            }

            @Override
            public String getUserCode() {
                return session.getUserCode();
            }

            @Override
            public String getUserName() {
                return session.getUserName();
            }

            @Override
            public String getToken() {
                return session.getToken();
            }
        });
    }

}
