/*
 * Page-scoped registry that gives each resource key a generated name, numbered from a counter that
 * lives as long as the page, and builds the client script path from it. resourceRendered reports
 * whether a key has already been requested on this page.
 */
package com.alvavia.mc.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;

import unnamed.Messages;

@Name("clientResourceManager")
@Scope(ScopeType.PAGE)
@BypassInterceptors
public class ClientResourceManager {
	 private int count = 0;
	 
	 private Map<String,String> resourceMap = new HashMap<String, String>();
	 
	 public String getScriptPath( String resourceKey ) {
		 String resource = resourceMap.get( resourceKey );
		 if( resource == null ) {
			 // The first new key gets counter value 1 and the next new key gets 2. Repeated keys
			 // reuse their stored name.
			 resource = Messages.get("") + (++this.count);
			 resourceMap.put( resourceKey, resource);
		 }
		 return FacesUtils.getClientResourcePrefix() + Messages.get("") + resource;
	 }
	 
	 public boolean resourceRendered( String key ) {
		 return resourceMap.containsKey( key );
	 }

}
