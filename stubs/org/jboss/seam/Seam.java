// Stand-in for JBoss Seam 2: org.jboss.seam.Seam (component names).
package org.jboss.seam;

import org.jboss.seam.annotations.Name;

public class Seam {

    /** the @Name of the class, or null when it is not a component */
    public static String getComponentName(Class<?> clazz) {
        Name name = clazz.getAnnotation(Name.class);
        return name == null ? null : name.value();
    }
}
