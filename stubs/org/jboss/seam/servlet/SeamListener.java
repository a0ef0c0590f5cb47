// Stand-in for JBoss Seam 2: org.jboss.seam.servlet.SeamListener, starts and ends the application context
// (finds the components at start, destroys the application-scoped ones at the end).
package org.jboss.seam.servlet;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jboss.seam.contexts.Lifecycle;

public class SeamListener implements ServletContextListener {

    public void contextInitialized(ServletContextEvent event) {
        Lifecycle.beginApplication();
    }

    public void contextDestroyed(ServletContextEvent event) {
        Lifecycle.endApplication();
    }
}
