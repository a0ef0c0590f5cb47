// Stand-in for Spring JavaConfig 1.0.0.M4 org.springframework.config.java.plugin.tx.AnnotationDrivenTx (not served by Maven Central).
package org.springframework.config.java.plugin.tx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The equivalent of &lt;tx:annotation-driven/&gt; over the bean named "transactionManager", applied by
 * JavaConfigApplicationContext.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AnnotationDrivenTx {
}
