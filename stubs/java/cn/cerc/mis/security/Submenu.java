// Part of the replacement for the cn.cerc framework (see README, stubs/).
package cn.cerc.mis.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A form shown as an entry under another form's menu item. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Submenu {
    String parent();

    int order();

    String subname();
}
