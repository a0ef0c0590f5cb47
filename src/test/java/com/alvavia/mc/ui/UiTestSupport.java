package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.service.ServiceLocator;

import java.io.File;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.Lifecycle;

/**
 * Boots the service context the way the web application does (ServiceLocator → AppContext) on a temporary data
 * directory and an in-memory database, and opens Seam calls as the logged-in administrator.
 */
class UiTestSupport {

    static void boot(String database) throws Exception {
        File dataDir = File.createTempFile("mc-data", "");
        dataDir.delete();
        new File(dataDir, "conf").mkdirs();
        new File(dataDir, "temp").mkdirs();
        System.setProperty("catalina.base", dataDir.getAbsolutePath());
        System.setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:" + database);
        System.setProperty("ubnt.hsql.port", "0");
        System.setProperty("ubnt.http.port", "8080");
        System.setProperty("ubnt.discovery.address", "127.0.0.1");
        ServiceLocator.getContext();
    }

    /**
     * Begins a Seam call whose session holds the administrator as AuthenticatorAction leaves it ("currentuser"), and
     * whose page holds the page's event listener as ViewEventDispatcher's factory leaves it.
     */
    static DeviceEventSessionListener beginCall() {
        Lifecycle.beginCall();
        EntityManager em = ServiceLocator.getContext().getBean(EntityManagerFactory.class).createEntityManager();
        try {
            User admin = (User) em.createQuery("select u from User u where u.loginId = ?1")
                    .setParameter(1, "admin").getSingleResult();
            Contexts.getSessionContext().set("currentuser", admin);
        } finally {
            em.close();
        }
        DeviceEventSessionListener listener = new DeviceEventSessionListener();
        Contexts.getPageContext().set("deviceEventSessionListener", listener);
        return listener;
    }

    static void endCall() {
        Lifecycle.endCall();
    }
}
