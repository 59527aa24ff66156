// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The right a user must hold (table UserRights) to open a form or run a handler; none named (a
 * bare @Permission) lets every signed-in user in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Permission {
    String value() default "";
}
