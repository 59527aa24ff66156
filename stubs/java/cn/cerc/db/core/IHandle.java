// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

/** Anything that carries the caller's session: forms, services, tokens. */
public interface IHandle {

    ISession getSession();

    void setSession(ISession session);

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }

}
