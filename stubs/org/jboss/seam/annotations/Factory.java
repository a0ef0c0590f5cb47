// Stand-in for JBoss Seam 2: @Factory, a method that produces a context variable.
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jboss.seam.ScopeType;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Factory {
    String value();

    ScopeType scope() default ScopeType.UNSPECIFIED;
}
