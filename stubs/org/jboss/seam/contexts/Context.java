// Stand-in for JBoss Seam 2: org.jboss.seam.contexts.Context, a named-variable map of one scope.
package org.jboss.seam.contexts;

public interface Context {

    Object get(String name);

    /** a null value removes the variable */
    void set(String name, Object value);

    void remove(String name);
}
