// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import cn.cerc.db.mysql.MysqlServer;

public class Handle implements IHandle {
    private ISession session;

    public Handle() {
    }

    public Handle(IHandle owner) {
        if (owner != null)
            this.session = owner.getSession();
    }

    /** The HTTP request this thread is answering. */
    public HttpServletRequest getRequest() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    }

    public MysqlServer getMysql() {
        return new MysqlServer();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

}
