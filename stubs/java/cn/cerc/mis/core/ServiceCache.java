// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How many seconds a service's answer may be kept. The answers are not kept here: each call reads
 * the tables again.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceCache {
    int expire();
}
