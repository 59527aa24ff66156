// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import cn.cerc.db.core.IHandle;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** Static access to the running Spring context. */
@Component
public class Application implements ApplicationContextAware {
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getContext() {
        return context;
    }

    public static <T> T getBean(Class<T> requiredType) {
        return context.getBean(requiredType);
    }

    /** The bean, given the caller's session when it works with one. */
    public static <T> T getBean(IHandle handle, Class<T> requiredType) {
        T bean = context.getBean(requiredType);
        if (bean instanceof IHandle)
            ((IHandle) bean).setSession(handle.getSession());
        return bean;
    }

    /** The bean whose class has this simple name, given the caller's session when it works with one. */
    public static Object getBean(IHandle handle, String simpleName) {
        String name = findBeanName(simpleName, Object.class);
        if (name == null)
            throw new IllegalArgumentException("bean not found: " + simpleName);
        Object bean = context.getBean(name);
        if (bean instanceof IHandle)
            ((IHandle) bean).setSession(handle.getSession());
        return bean;
    }

    /** The names of the beans of that type whose class has this simple name. */
    public static List<String> findBeanNames(String simpleName, Class<?> type) {
        return Arrays.stream(context.getBeanNamesForType(type)).filter(name -> name.endsWith("." + simpleName))
                .collect(Collectors.toList());
    }

    /** The bean of that type whose class has this simple name, or null. */
    public static String findBeanName(String simpleName, Class<?> type) {
        List<String> names = findBeanNames(simpleName, type);
        return names.isEmpty() ? null : names.get(0);
    }

    public static String getProperty(String key, String defaultValue) {
        return context.getEnvironment().getProperty(key, defaultValue);
    }

    /**
     * The bean of that type whose class has this simple name, or null; a form is handed the
     * request this thread answers, with its response and signed-in session.
     */
    public static <T> T getBean(String simpleName, Class<T> type) {
        String name = findBeanName(simpleName, type);
        if (name == null)
            return null;
        T bean = context.getBean(name, type);
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (bean instanceof AbstractForm && attributes instanceof ServletRequestAttributes) {
            AbstractForm form = (AbstractForm) bean;
            HttpServletRequest request = ((ServletRequestAttributes) attributes).getRequest();
            form.setRequest(request);
            form.setResponse(((ServletRequestAttributes) attributes).getResponse());
            form.setSession(LoginController.getSession(request));
        }
        return bean;
    }

}
