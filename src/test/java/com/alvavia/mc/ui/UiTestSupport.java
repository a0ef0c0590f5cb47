package com.alvavia.mc.ui;

import com.alvavia.TestSupport;
import com.alvavia.mc.FirmwareFileInfo;
import com.alvavia.mc.User;
import com.alvavia.service.ServiceLocator;

import javax.persistence.EntityManager;

import org.jboss.seam.contexts.Contexts;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

/**
 * Requests of the UI host ({@link UiHost}) over the service context booted by {@link TestSupport#boot(String)}:
 * requests as the logged-in administrator, a new session, and the firmware upload form.
 */
class UiTestSupport {

    /**
     * Begins a request of a new session that holds the administrator as AuthenticatorAction leaves it
     * ("currentuser"); returns the page's event listener.
     */
    static DeviceEventSessionListener beginCall() {
        UiHost.newSession();
        UiHost.beginRequest();
        EntityManager em = TestSupport.entityManager();
        try {
            // getSingleResult throws when no user "admin" exists; the Seam contexts are already up
            // from beginRequest.
            User admin = (User) em.createQuery("select u from User u where u.loginId = ?1")
                    .setParameter(1, "admin").getSingleResult();
            Contexts.getSessionContext().set("currentuser", admin);
        } finally {
            // The entity manager is closed, so the User kept in the session is detached.
            em.close();
        }
        return DeviceEventSessionListener.getInstance();
    }

    static void endCall() {
        UiHost.endRequest();
    }

    /** A rule running each test as one request of a new session. */
    static TestRule request() {
        return new ExternalResource() {
            @Override
            protected void before() {
                UiHost.newSession();
                UiHost.beginRequest();
            }

            @Override
            protected void after() {
                UiHost.endRequest();
            }
        };
    }

    /** Ends the request and begins one of a new session. */
    static void nextSession() {
        // The old conversation must be destroyed before newSession replaces it.
        UiHost.endRequest();
        UiHost.newSession();
        UiHost.beginRequest();
    }

    /** The firmware upload form, inside a request. */
    static FirmwareAction upload(String fileName, byte[] image) {
        FirmwareAction firmware = UiHost.bean("firmwareAction");
        firmware.setData(image);
        firmware.setSize(image.length);
        firmware.setFileName(fileName);
        firmware.setContentType("application/octet-stream");
        // Under the test rule all these calls run in the one open request.
        firmware.upload();
        return firmware;
    }

    /** The firmware library's image of that version, or null. */
    static FirmwareFileInfo firmwareFile(String version) {
        for (FirmwareFileInfo info : ServiceLocator.getDeviceManager().getFirmwareFiles()) {
            // The first image with that version is returned; version must not be null.
            if (version.equals(info.getVersion())) {
                return info;
            }
        }
        return null;
    }
}
