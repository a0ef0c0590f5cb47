// Stand-in for Spring JavaConfig 1.0.0.M4 org.springframework.config.java.annotation.Bean (not served by Maven Central).
package org.springframework.config.java.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link Configuration} class as a bean definition: the bean is named after the method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Bean {

    String scope() default "singleton";

    /** UNSPECIFIED takes the configuration's defaultLazy. */
    Lazy lazy() default Lazy.UNSPECIFIED;
}
