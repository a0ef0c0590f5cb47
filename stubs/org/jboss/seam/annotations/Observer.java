// Stand-in for JBoss Seam 2: @Observer, a method that org.jboss.seam.core.Events calls for the given event types.
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Observer {
    String[] value();

    boolean create() default true;
}
