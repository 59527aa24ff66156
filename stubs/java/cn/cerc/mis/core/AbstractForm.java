// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;

/** A screen: the dispatcher hands it the request and calls _call(handler). */
public abstract class AbstractForm extends Handle implements IForm {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private boolean answered;

    public abstract IPage execute() throws Exception;

    public String _call(String funcCode) throws Exception {
        return callDefault(funcCode);
    }

    /**
     * Runs the public handler of that name; a returned page is written to the response, unless the
     * handler wrote its own answer.
     */
    public String callDefault(String funcCode) throws Exception {
        Method method = getClass().getMethod(funcCode);
        checkPermission(method.getAnnotation(Permission.class));
        Object result;
        try {
            result = method.invoke(this);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if (result instanceof IPage && !answered)
            return ((IPage) result).execute();
        return result instanceof String ? (String) result : null;
    }

    /** Refuses the user who does not hold the right (none needed when it is null or names none). */
    void checkPermission(Permission permission) {
        if (permission != null && !permission.value().isEmpty()
                && !new PassportRecord(this, permission.value()).isExecute())
            throw new SecurityException("您没有执行此功能的权限：" + permission.value());
    }

    @Override
    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        // a handler taking the writer writes its own answer
        this.response = new HttpServletResponseWrapper(response) {
            @Override
            public PrintWriter getWriter() throws IOException {
                answered = true;
                return super.getWriter();
            }
        };
    }

    @Override
    public String getId() {
        return getClass().getSimpleName();
    }

    public AppClient getClient() {
        return new AppClient(request);
    }

    public boolean isPhone() {
        return getClient().isPhone();
    }

    private String name;

    /** The screen's caption. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
