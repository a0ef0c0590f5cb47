/*
 * Redirects the request for the current view to HTTPS when the system settings force secure login,
 * the request did not arrive over https and the client address is not loopback. In every other
 * case the method does nothing.
 */
package com.alvavia.mc.ui.util;

import com.alvavia.service.ServiceLocator;
import com.alvavia.service.system.SystemSettings;

import java.io.IOException;
import java.net.InetAddress;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;

import unnamed.Messages;

@Name("portRedirector")
@Scope(ScopeType.APPLICATION)
@BypassInterceptors
public class PortRedirector {

	
	public void secureRedirectIfNecessary() throws IOException {
		FacesContext facesContext = FacesContext.getCurrentInstance();
		HttpServletRequest request = (HttpServletRequest)facesContext.getExternalContext().getRequest();
		
		SystemSettings systemSettings = ServiceLocator.getSystemSettings();
		// For a literal IP address, InetAddress.getByName does no name lookup. Clients on a
		// loopback address stay on plain HTTP.
		if( systemSettings.isForceSecureLogin() &&
				!Messages.get("https").equalsIgnoreCase( request.getScheme() ) &&
				!InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress() ) {
			
			// The action URL for the view already includes the context path, so only the scheme,
			// server name and configured HTTPS port are put in front. The request's query string
			// is not carried over.
			String url = facesContext.getApplication().getViewHandler().getActionURL( facesContext, facesContext.getViewRoot().getViewId() );
			url = Messages.get("https://") + request.getServerName() + Messages.get(":") + systemSettings.getHttpsPort() + url;
			FacesContext.getCurrentInstance().getExternalContext().redirect(url );
		}
	}
}
