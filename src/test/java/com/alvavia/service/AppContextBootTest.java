/*
 * Boots the full service context once for the class, then reads what the first start put into the
 * database and the system settings. One test queries the seeded administrator account and the two
 * device groups through a fresh EntityManager. The other compares the version in the service
 * properties with the one stored in the settings.
 */
package com.alvavia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvavia.TestSupport;
import com.alvavia.mc.User;
import com.alvavia.mc.device.DeviceGroup;

import java.util.List;

import javax.persistence.EntityManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Boots the service context the way the web application does (ServiceLocator → AppContext) on a temporary data
 * directory and an in-memory database, and checks what the first start seeds.
 */
public class AppContextBootTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once before both tests, so they share the same booted context and database.
        TestSupport.boot("mc-boot-test");
    }

    @Test
    public void seedsAdministratorAndGroups() {
        EntityManager em = TestSupport.entityManager();
        try {
            List<?> users = em.createQuery("select u from User u where u.loginId = ?1")
                    .setParameter(1, "admin").getResultList();
            assertEquals(1, users.size());
            User admin = (User) users.get(0);
            assertEquals("admin", admin.getPassword());
            assertEquals(User.UserGroup.ADMIN, admin.getUserGroup());
            assertTrue(admin.getActive());

            assertFalse(DeviceGroup.findDeviceGroupsByNamePattern(em, "All Devices").isEmpty());
            assertFalse(DeviceGroup.findDeviceGroupsByNamePattern(em, "In-progress").isEmpty());
        } finally {
            // Closing in finally releases the EntityManager even when an assertion fails.
            em.close();
        }
    }

    @Test
    public void storesTheProductVersion() {
        assertEquals(ServiceLocator.getSystemService().getProperties().getProperty("version"),
                ServiceLocator.getSystemSettings().getVersion());
    }
}
