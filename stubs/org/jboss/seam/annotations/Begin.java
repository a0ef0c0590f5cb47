// Stand-in for JBoss Seam 2: @Begin; a plain marker here (conversations are a plain map).
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Begin {
    boolean nested() default false;
}
