// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Who changed a class last, and when. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LastModified {
    /** Who keeps the class, when not the one who changed it last. */
    String main() default "";

    String name();

    String date();
}
