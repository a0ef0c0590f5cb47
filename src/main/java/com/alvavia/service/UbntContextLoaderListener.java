/*
 * Context loader listener that logs web context startup failures instead of propagating them. It
 * makes ServiceLocator's shared context the parent of the web context. It closes the shared
 * context after the web context, and it clears the config locations when no contextConfigLocation
 * init parameter is set.
 */
package com.alvavia.service;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.jboss.seam.log.Logging;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;

import unnamed.a;

public class UbntContextLoaderListener extends ContextLoaderListener {
	@Override
	public void contextInitialized(ServletContextEvent event) {
		/* Initialization failures are logged, not propagated. */
		try {
			// Any Throwable is logged to the servlet log, standard error and the Seam log, then
			// dropped, so deployment goes on.
			super.contextInitialized(event);
		} catch (Throwable t) {
			event.getServletContext().log(a.a(""));
			t.printStackTrace();
			Logging.getLogProvider(UbntContextLoaderListener.class).fatal(a.a(""), t);
		}
	}

	protected ContextLoader createContextLoader() {
		return new ContextLoader() {
			@Override
			public void closeWebApplicationContext(ServletContext servletContext) {
				super.closeWebApplicationContext(servletContext);
				// The shared context is closed only after the web context that uses it as a
				// parent.
				ServiceLocator.getContext().close();
			}

			protected void customizeContext(ServletContext servletContext,
											ConfigurableWebApplicationContext applicationContext) {
				if (servletContext.getInitParameter(a.a("contextConfigLocation")) == null) {
					// An empty array stops the web context from falling back to its default config
					// file.
					applicationContext.setConfigLocations(new String[0]);
				}
			}

			// Calling getContext here builds the shared context on first use, before the web
			// context is refreshed.
			protected ApplicationContext loadParentContext(ServletContext servletContext)
					throws BeansException {
				/* The shared service context becomes the parent of the web context. */
				return ServiceLocator.getContext();
			}
		};
	}
}
