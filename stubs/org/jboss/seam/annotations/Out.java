// Stand-in for JBoss Seam 2: @Out, outjection of a field into the given scope or the component's scope (see org.jboss.seam.Component).
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jboss.seam.ScopeType;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Out {
    boolean required() default true;

    ScopeType scope() default ScopeType.UNSPECIFIED;
}
