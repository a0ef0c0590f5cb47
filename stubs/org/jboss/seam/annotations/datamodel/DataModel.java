// Stand-in for JBoss Seam 2: @DataModel; a plain marker here (no JSF).
package org.jboss.seam.annotations.datamodel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DataModel {
}
