// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.db.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The fields that find one record of an entity. With corpNo, the first field is the corp, filled
 * from the signed-in session, and the values given to EntityOne.open stand for the others.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityKey {
    String[] fields();

    boolean corpNo() default true;
}
