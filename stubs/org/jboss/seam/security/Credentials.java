// Stand-in for JBoss Seam 2: org.jboss.seam.security.Credentials, the built-in component credentials (session).
package org.jboss.seam.security;

import java.io.Serializable;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Plain fields with no clear() or isSet(), unlike Seam's Credentials.
 */
@Name("credentials")
@Scope(ScopeType.SESSION)
public class Credentials implements Serializable {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
