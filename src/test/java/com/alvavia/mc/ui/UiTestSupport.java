package com.alvavia.mc.ui;

import com.alvavia.TestSupport;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.User;
import com.alvavia.service.ServiceLocator;

import javax.persistence.EntityManager;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.Lifecycle;
import org.jboss.seam.security.Identity;
import org.jboss.seam.security.SimplePrincipal;

/**
 * Seam calls over the service context booted by {@link TestSupport#boot(String)}: calls as the logged-in
 * administrator, the login form and the firmware upload form.
 */
class UiTestSupport {

    /**
     * Begins a Seam call whose session holds the administrator as AuthenticatorAction leaves it ("currentuser"), and
     * whose page holds the page's event listener as ViewEventDispatcher's factory leaves it.
     */
    static DeviceEventSessionListener beginCall() {
        Lifecycle.beginCall();
        EntityManager em = TestSupport.entityManager();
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

    /** the login form: credentials, then the authenticator; on success Seam's identity takes the principal */
    static boolean logIn(String username, String password) {
        Identity identity = (Identity) Component.getInstance(Identity.class);
        identity.getCredentials().setUsername(username);
        identity.getCredentials().setPassword(password);
        boolean ok = ((AuthenticatorAction) Component.getInstance("authenticator")).authenticate();
        if (ok) {
            identity.acceptExternallyAuthenticatedPrincipal(new SimplePrincipal(username));
        }
        return ok;
    }

    /** The firmware upload form, inside a Seam call. */
    static FirmwareAction upload(String fileName, byte[] image) {
        FirmwareAction firmware = (FirmwareAction) Component.getInstance("firmwareAction");
        firmware.setData(image);
        firmware.setSize(image.length);
        firmware.setFileName(fileName);
        firmware.setContentType("application/octet-stream");
        // upload() is @Transactional: Seam runs it in a transaction of the managed persistence context "em"
        EntityManager em = (EntityManager) Component.getInstance("em");
        em.getTransaction().begin();
        firmware.upload();
        em.getTransaction().commit();
        return firmware;
    }

    /** The firmware library's image of that version, or null. */
    static FirmwareFileInfo firmwareFile(String version) {
        for (FirmwareFileInfo info : ServiceLocator.getDeviceScanner().getFirmwareFiles()) {
            if (version.equals(info.getVersion())) {
                return info;
            }
        }
        return null;
    }
}
