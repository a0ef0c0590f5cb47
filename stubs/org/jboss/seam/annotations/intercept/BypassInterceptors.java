// Stand-in for JBoss Seam 2: @BypassInterceptors; a plain marker here (there are no interceptors).
package org.jboss.seam.annotations.intercept;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface BypassInterceptors {
}
