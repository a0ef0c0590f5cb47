// Stand-in for JBoss Seam 2: @In, injection of a context variable (by field name or value) when the component is obtained.
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface In {
    String value() default "";

    boolean required() default true;

    boolean create() default false;
}
