// Stand-in for JBoss Seam 2: @Install; read by nobody here (the stand-in installs every @Name class it finds).
package org.jboss.seam.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Install {

    int BUILT_IN = 0;
    int FRAMEWORK = 10;
    int APPLICATION = 20;
    int DEPLOYMENT = 30;
    int MOCK = 40;

    int precedence() default APPLICATION;

    String[] classDependencies() default {};
}
