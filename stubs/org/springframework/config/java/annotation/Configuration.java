// Stand-in for Spring JavaConfig 1.0.0.M4 org.springframework.config.java.annotation.Configuration (not served by Maven Central).
package org.springframework.config.java.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Autowire;

/**
 * Marks a class whose {@link Bean} methods define the beans of a JavaConfigApplicationContext.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Configuration {

    Autowire defaultAutowire() default Autowire.NO;

    Lazy defaultLazy() default Lazy.UNSPECIFIED;
}
