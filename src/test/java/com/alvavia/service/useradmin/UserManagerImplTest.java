/*
 * Tests UserManagerImpl against an in-memory HSQL persistence unit shared by the whole class, with
 * one local realm stored once before any test. Each test gets a fresh entity manager, set into the
 * service's private entityManager field by reflection. Nothing here manages transactions, so the
 * tests begin, commit or roll back around each service call themselves. The first test creates a
 * user, stores a preference and reads both back through the service and a second entity manager.
 * The second shows that a repeated login id is refused with an error keyed loginId.
 */
package com.alvavia.service.useradmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alvavia.TestSupport;
import com.alvavia.mc.Realm;
import com.alvavia.mc.Settings;
import com.alvavia.mc.User;
import com.alvavia.service.useradmin.PreferenceKeys.UserPreferencesKey;
import com.alvavia.service.useradmin.UserAdminService.SearchCriteria;
import com.alvavia.service.useradmin.UserAdminService.UserValidationException;

/**
 * The database lives as long as the class and keeps users between tests, so each test uses its own
 * login id.
 */
public class UserManagerImplTest {

    private static final String URL = "jdbc:hsqldb:mem:userManagerImplTest";

    private static EntityManagerFactory emf;

    private EntityManager em;
    private UserManagerImpl userManager;

    @BeforeClass
    public static void createPersistenceUnit() {
        // Built once for the class; the first test expects a created user to carry this local
        // realm.
        emf = TestSupport.persistenceUnit(URL);

        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(new Realm("local"));
        em.getTransaction().commit();
        em.close();
    }

    @AfterClass
    public static void closePersistenceUnit() {
        emf.close();
    }

    /** Injects the entity manager the way the program's @PersistenceContext does. */
    @Before
    public void createService() throws Exception {
        em = emf.createEntityManager();
        userManager = new UserManagerImpl();
        Field field = UserManagerImpl.class.getDeclaredField("entityManager");
        field.setAccessible(true);
        // setAccessible is needed because the field is private; without this the service has no
        // entity manager, since nothing here processes its injection annotation.
        field.set(userManager, em);
    }

    @After
    public void closeEntityManager() {
        em.close();
    }

    /**
     * Builds an active read-only user with matching passwords, so a failed create in the duplicate
     * test points at the login id.
     */
    private User newUser(String loginId) {
        User user = new User();
        user.setLoginId(loginId);
        user.setName("Operator " + loginId);
        user.setEmailId(loginId + "@example.org");
        user.setPassword("secret");
        user.setReTypePassword("secret");
        user.setActive(true);
        user.setUserGroup(User.UserGroup.READONLY);
        return user;
    }

    @Test
    public void savesUserAndPreferenceAndFindsBoth() {
        em.getTransaction().begin();
        User created = userManager.createUser(newUser("operator"));
        // Committed first, so the user row exists before a setting that refers to it is written.
        em.getTransaction().commit();

        em.getTransaction().begin();
        userManager.setPreferenceValue(created, UserPreferencesKey.DEVICE_TABLE_STATE, "{\"columnsOrder\":[\"hostname\"]}");
        em.getTransaction().commit();

        // Reads the settings table through a separate entity manager, showing that the value
        // reached the database and not only the service's entity manager.
        EntityManager other = emf.createEntityManager();
        try {
            User found = userManager.findUserByLoginId("operator");
            assertEquals(created.getId(), found.getId());
            assertEquals("local", found.getRealm().getName());

            List<Settings> stored = Settings.findByUserAndName(other, found, "DEVICE_TABLE_STATE");
            assertEquals(1, stored.size());
            assertEquals("{\"columnsOrder\":[\"hostname\"]}", stored.get(0).getValue());
            assertEquals("{\"columnsOrder\":[\"hostname\"]}",
                    userManager.getPreferenceValue(found, UserPreferencesKey.DEVICE_TABLE_STATE));
        } finally {
            other.close();
        }

        SearchCriteria criteria = new SearchCriteria();
        criteria.loginId = "oper";
        criteria.groupName = User.UserGroup.READONLY.name();
        List<User> users = userManager.searchUsers(criteria);
        assertEquals(1, users.size());
        assertEquals("operator", users.get(0).getLoginId());
        criteria.sortField = "e-mail"; // no field name: not sorted
        // The same list is expected back, so an unknown sort field neither throws nor changes the
        // result.
        assertEquals(users, userManager.searchUsers(criteria));
    }

    @Test
    public void refusesADuplicateLogin() {
        em.getTransaction().begin();
        userManager.createUser(newUser("twice"));
        em.getTransaction().commit();

        em.getTransaction().begin();
        // The second create runs in a transaction that is rolled back whatever happens, leaving
        // one twice user in the database.
        try {
            userManager.createUser(newUser("twice"));
            fail("a second user with the same login was created");
        } catch (UserValidationException e) {
            // Errors are keyed by field name, and the loginId key marks the duplicate login.
            assertTrue(e.getErrors().containsKey("loginId"));
        } finally {
            em.getTransaction().rollback();
        }
    }
}
