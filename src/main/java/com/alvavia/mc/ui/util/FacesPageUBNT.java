/*
 * Replaces Seam's built-in facesPage component, under the same component name with application
 * install precedence. When a request carries one particular parameter value, the conversation id
 * is hidden and storing the conversation is skipped, with a debug log in each case. All other
 * requests get the inherited FacesPage behaviour.
 */
package com.alvavia.mc.ui.util;

import javax.faces.context.FacesContext;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Install;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.faces.FacesPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.Messages;

@Name("org.jboss.seam.faces.facesPage")
@BypassInterceptors
@Install(precedence=Install.APPLICATION, classDependencies="javax.faces.context.FacesContext")
@Scope(ScopeType.PAGE)
public class FacesPageUBNT extends FacesPage
{
	private static final long serialVersionUID = -6717924792361546459L;
	private static final Logger LOG = LoggerFactory.getLogger(FacesPageUBNT.class);
	
	@Override
	public String getConversationId() {
		// The parameter is read again on every call and cast to String. If it is absent, p is null
		// and the equals check below is false.
		String p = (String)FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get(Messages.get(""));
		if( Messages.get("").equals( p ) ) {
			LOG.debug( Messages.get(""), super.getConversationId() );
			// Returns null in place of the inherited id, which is only logged above.
			return null;
		}
		return super.getConversationId();
	}
	
	@Override
	public void storeConversation() {
		String p = (String)FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get(Messages.get(""));
		if( Messages.get("").equals( p ) ) {
			LOG.debug( Messages.get("") );
		} else {
			super.storeConversation();
		}
	}
	
}
