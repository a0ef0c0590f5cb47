/*
 * Application-scoped Seam component that fetches a named bean from the ServiceLocator context, or
 * returns null while ServiceLocator reports it is still initializing.
 */
package com.alvavia.mc.ui;

import com.alvavia.service.ServiceLocator;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("springBeanLookup")
@Scope(ScopeType.APPLICATION)
public class SpringBeanLookup {
	
	public Object getBean(String name) {
		if (ServiceLocator.initializing) {
			return null;
		} else {
			return ServiceLocator.getContext().getBean(name);
		}
	}
	
}
