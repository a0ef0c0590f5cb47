/*
 * Checks that the persistence unit "mc" on an in-memory HSQL database stores and reads back a
 * device, an event about it and a user with a realm, that MCStatus counts MANAGED and ERROR as
 * managed, and how unsaved attributes compare. One entity manager factory serves all tests: it is
 * created once before them and closed after them, so the rows each test stores stay in the
 * database for the others.
 */
package com.alvavia.mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alvavia.TestSupport;
import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.LiteStationDevice;

public class ModelPersistenceTest {

    private static final String URL = "jdbc:hsqldb:mem:modelPersistenceTest";

    private static EntityManagerFactory emf;

    @BeforeClass
    public static void createPersistenceUnit() {
        emf = TestSupport.persistenceUnit(URL);
    }

    @AfterClass
    public static void closePersistenceUnit() {
        emf.close();
    }

    @Test
    public void storesAndReadsDeviceEventAndUser() {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        LiteStationDevice device = new LiteStationDevice("00:15:6D:00:00:01", "127.0.0.1", "NanoStation");
        device.setHostname("tower-1");
        em.persist(device);
        EventLog event = new EventLog(EventLog.EventType.DEVICE_DISCOVERED, "discovered");
        event.setDevice(device);
        em.persist(event);
        Realm realm = new Realm("local");
        em.persist(realm);
        User user = new User();
        user.setLoginId("admin");
        user.setPassword("secret");
        user.setRealm(realm);
        user.setUserGroup(User.UserGroup.ADMIN);
        em.persist(user);
        em.getTransaction().commit();
        // Closing this manager and reading through a new one makes the asserts see rows loaded
        // from the database, not the objects still held by the first persistence context.
        em.close();

        em = emf.createEntityManager();
        Device stored = Device.findDeviceById(em, device.getId());
        assertTrue(stored instanceof LiteStationDevice);
        assertEquals("tower-1", stored.getHostname());
        assertEquals("00:15:6D:00:00:01", stored.getHwaddr());
        // No status was set, so DISCOVERED is the value a new device is expected to carry.
        assertEquals(Device.MCStatus.DISCOVERED, stored.getMcStatus());
        // An id 1000 above the stored one is expected to give null, not an exception.
        assertNull(Device.findDeviceById(em, device.getId() + 1000));

        List<EventLog> events = EventLog.findRecentEventsForDevice(em, stored, 10);
        // Only this test stores events, so exactly one is expected for the device.
        assertEquals(1, events.size());
        assertEquals(EventLog.EventType.DEVICE_DISCOVERED, events.get(0).getEventType());
        assertEquals(stored, events.get(0).getDevice());

        User storedUser = User.findUserById(em, user.getId());
        assertEquals("admin", storedUser.getLoginId());
        assertEquals("local", storedUser.getRealm().getName());
        assertEquals(User.UserGroup.ADMIN, storedUser.getUserGroup());
        em.close();
    }

    @Test
    public void managedDevicesAreTheProvisionedOnesIncludingThoseInError() {
        assertTrue(Device.MCStatus.MANAGED.isManaged());
        assertTrue(Device.MCStatus.ERROR.isManaged());
        assertFalse(Device.MCStatus.DISCOVERED.isManaged());
        assertFalse(Device.MCStatus.DELETED.isManaged());
    }

    @Test
    public void unsavedAttributesHashAndDifferFromSavedOnes() {
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        DeviceAttribute saved = new DeviceAttribute("signal");
        em.persist(saved);
        em.getTransaction().commit();
        em.close();

        Set<DeviceAttribute> unsaved = new HashSet<DeviceAttribute>(
                Arrays.asList(new DeviceAttribute("noise"), new DeviceAttribute("ccq")));
        // Two unsaved attributes with different names must count as two set members.
        assertEquals(2, unsaved.size());
        // An unsaved attribute must not equal a stored one, even with the same name.
        assertFalse(new DeviceAttribute("signal").equals(saved));
    }
}
