// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

/** The signed-in user: corp and user code, kept in the HTTP session. */
public interface ISession {

    String getCorpNo();

    String getUserCode();

    String getUserName();

    String getToken();

}
