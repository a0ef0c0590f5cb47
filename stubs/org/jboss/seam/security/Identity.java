// Stand-in for JBoss Seam 2: org.jboss.seam.security.Identity, the built-in component identity (session). The
// project authenticates itself (the authenticator component, then acceptExternallyAuthenticatedPrincipal), so there
// is no login() here.
package org.jboss.seam.security;

import java.io.Serializable;
import java.security.Principal;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("identity")
@Scope(ScopeType.SESSION)
public class Identity implements Serializable {

    private Principal principal;

    /** the session's credentials component */
    public Credentials getCredentials() {
        return (Credentials) Component.getInstance(Credentials.class);
    }

    public String getUsername() {
        return getCredentials().getUsername();
    }

    public String getPassword() {
        return getCredentials().getPassword();
    }

    public void acceptExternallyAuthenticatedPrincipal(Principal principal) {
        this.principal = principal;
    }

    public Principal getPrincipal() {
        return principal;
    }

    /** read by the @Restrict expression #{identity.loggedIn} */
    public boolean isLoggedIn() {
        return principal != null;
    }
}
