// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import cn.cerc.db.core.IHandle;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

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

    /** The bean of that type whose class has this simple name, or null. */
    public static String findBeanName(String simpleName, Class<?> type) {
        for (String name : context.getBeanNamesForType(type))
            if (name.endsWith("." + simpleName))
                return name;
        return null;
    }

    public static String getProperty(String key, String defaultValue) {
        return context.getEnvironment().getProperty(key, defaultValue);
    }

}
