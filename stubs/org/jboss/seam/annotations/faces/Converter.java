// Stand-in for JBoss Seam 2: @Converter; a plain marker here (no JSF).
package org.jboss.seam.annotations.faces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Converter {
}
