// Stand-in for JBoss Seam 2: org.jboss.seam.security.SimplePrincipal, a principal that is just a name.
package org.jboss.seam.security;

import java.io.Serializable;
import java.security.Principal;

public class SimplePrincipal implements Principal, Serializable {

    private final String name;

    public SimplePrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
