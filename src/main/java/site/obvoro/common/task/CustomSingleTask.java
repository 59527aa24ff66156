package site.obvoro.common.task;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.util.ClassUtils;

import cn.cerc.mis.core.Application;

/**
 * The base of the program's scheduled tasks, each a bean whose @Scheduled method does the work.
 * The setting enableTaskService switches the task service on; the setting
 * obvoro.tasks.run-at-start names tasks (class names, comma-separated) that also run once as soon
 * as the program has started, to try them without waiting for their schedule.
 */
public abstract class CustomSingleTask {

    /** Whether this process runs the scheduled tasks (setting enableTaskService). */
    protected boolean enableTaskService() {
        return Boolean.parseBoolean(Application.getProperty("enableTaskService", "false"));
    }

    /** Runs the task's scheduled methods once when the setting obvoro.tasks.run-at-start names it. */
    @EventListener(ApplicationReadyEvent.class)
    public void runAtStart() throws ReflectiveOperationException {
        Class<?> type = ClassUtils.getUserClass(this);
        String names = Application.getProperty("obvoro.tasks.run-at-start", "");
        if (!Arrays.asList(names.trim().split("\\s*,\\s*")).contains(type.getSimpleName()))
            return;
        for (Method method : type.getMethods())
            if (method.isAnnotationPresent(Scheduled.class))
                method.invoke(this);
    }

}
