// Stand-in for JBoss Seam 2: @Restrict; a plain marker here (the expression is not evaluated).
package org.jboss.seam.annotations.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Restrict {
    String value() default "";
}
