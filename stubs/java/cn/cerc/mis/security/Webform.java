// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a form that is listed on the menu ("/"). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Webform {
    int id() default 0;

    String module();

    MenuGroupEnum group();

    String name();
}
