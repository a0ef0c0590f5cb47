/*
 * Boots the service context under a named data directory, then drives registration, login,
 * password recovery by mail, password change, personal view settings and the user management grid,
 * each test inside one request of a fresh session opened by the rule. All tests share one
 * database, so each registers its own login ids, and logIn runs in the rule's request, keeping the
 * identity in the test's session. Registration goes through a UiHost.bean proxy, so register()
 * gets the transaction that UiHost opens for @Transactional methods, committed when it returns
 * normally. The mail test starts a GreenMail SMTP server on a free port and points the system
 * settings at it.
 */
package com.alvavia.mc.ui;

import static com.alvavia.mc.ui.UiHost.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvavia.TestSupport;
import com.alvavia.mc.User;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.system.SystemSettings;

import javax.mail.internet.MimeMessage;
import javax.persistence.NoResultException;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.security.Identity;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The Seam UI jobs of users, login, password and settings (jobs.md U1-U5), driven the way Seam/JSF calls the
 * action beans: each test one request of a new session of the UI host (UiHost), over the service context booted on
 * a temporary data directory.
 */
public class UserJobsTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Uses TestSupport's boot by name, with its own data directory and database.
        TestSupport.boot("mc-ui-users");
    }

    @Rule
    public final TestRule request = UiTestSupport.request();

    /** the register form, submitted in one request (register() is @Transactional) */
    private static boolean register(String loginId, String password, String verify, String email) {
        // Removing "register" from the event context in finally makes the next call in the same
        // request get a fresh form; otherwise it would reuse the last newuser and its registered
        // flag.
        try {
            // Each proxied call looks up "register" again, which yields the same event-scoped
            // instance within this request, so the setters below all fill one form.
            RegisterAction register = UiHost.bean("register");
            register.getNewuser().setLoginId(loginId);
            register.getNewuser().setName("User " + loginId);
            register.getNewuser().setPassword(password);
            register.getNewuser().setEmailId(email);
            register.getNewuser().setActive(true);
            register.getNewuser().setUserGroup(User.UserGroup.ADMIN);
            register.setVerify(verify);
            register.register();
            // The outcome is read from the same instance that register() just updated.
            return register.isRegistered();
        } finally {
            Contexts.getEventContext().remove("register");
        }
    }

    /**
     * The service throws NoResultException for an unknown login; this maps it to null so tests can
     * assert absence.
     */
    private static User findUser(String loginId) {
        try {
            return ServiceLocator.getUserAdminService().findUserByLoginId(loginId);
        } catch (NoResultException e) {
            return null;
        }
    }

    @Test
    public void logsInActiveUsersWithTheirPasswordOnly() throws Exception {
        // A failed login must leave no currentuser in the session.
        assertFalse(logIn("admin", "wrong"));
        assertNull(Contexts.getSessionContext().get("currentuser"));
        assertTrue(logIn("admin", "admin"));
        User current = (User) Component.getInstance("currentuser");
        assertEquals("admin", current.getLoginId());
        // The component lookup and the session context give the same object, so login stores the
        // user in the session.
        assertSame(current, Contexts.getSessionContext().get("currentuser"));

        // A failed attempt after a successful one still reports false, and an unknown login fails
        // too.
        assertFalse(logIn("admin", "wrong"));
        assertFalse(logIn("nobody", "admin"));

        assertTrue(register("sleeper", "pw", "pw", null));
        User sleeper = findUser("sleeper");
        // Deactivated through the service, outside the UI, so the next login sees the stored flag.
        sleeper.setActive(false);
        ServiceLocator.getUserAdminService().saveUser(sleeper);
        assertFalse(logIn("sleeper", "pw"));
    }

    @Test
    public void registersNewUsersOnceAndOnlyWithAMatchingPassword() {
        assertTrue(register("newcomer", "secret", "secret", "newcomer@example.org"));
        User stored = findUser("newcomer");
        // The stored password equals the one typed, as this assert requires, and registration sets
        // a realm.
        assertEquals("secret", stored.getPassword());
        assertNotNull(stored.getRealm());

        // A second registration of the same login is refused and leaves the first password
        // unchanged.
        assertFalse(register("newcomer", "other", "other", null));
        assertEquals("secret", findUser("newcomer").getPassword());

        // Mismatched password and verification store nothing.
        assertFalse(register("mistyped", "one", "two", null));
        assertNull(findUser("mistyped"));
    }

    @Test
    public void mailsTheForgottenPasswordThroughTheConfiguredSmtpServer() throws Exception {
        assertTrue(register("forgetful", "s3cret", "s3cret", "forgetful@example.org"));
        // A free port keeps the SMTP server from clashing with other listeners.
        int port = TestSupport.freePort();
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // the system settings form points the controller at the SMTP server
            assertTrue(logIn("admin", "admin"));
            ChangePasswordAction form = (ChangePasswordAction) Component.getInstance("changePassword");
            SystemSettings settings = form.getSystemSettings();
            settings.setMailServerName("127.0.0.1");
            settings.setMailPort(port);
            settings.setMailUserName("");
            form.saveSystemSettings();
            // Read back through the system service, so the form really saved the port.
            assertEquals(port, ServiceLocator.getSystemService().getSettings().getMailPort());

            // The recovery action takes the login from Identity's credentials, as the login form
            // would leave it.
            Identity identity = (Identity) Component.getInstance(Identity.class);
            identity.getCredentials().setUsername("forgetful");
            ((PasswordRecoveryAction) Component.getInstance("passwordRecoveryAction")).sendPasswordByEmail();

            // Waits up to 10 s for exactly one message.
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage message = smtp.getReceivedMessages()[0];
            assertEquals("forgetful@example.org", message.getAllRecipients()[0].toString());
            String body = String.valueOf(message.getContent());
            // The body must name the user and give the stored password.
            assertTrue(body, body.contains("forgetful") && body.contains("s3cret"));
            assertTrue(message.getContentType(), message.getContentType().startsWith("text/plain"));
        } finally {
            // Stopped in finally so a failed assert does not leave the port bound.
            smtp.stop();
        }
    }

    @Test
    public void changesThePasswordOnlyWithTheOldOneAndAMatchingVerification() throws Exception {
        assertTrue(register("changer", "old", "old", null));
        assertTrue(logIn("changer", "old"));

        ChangePasswordAction action = (ChangePasswordAction) Component.getInstance("changePassword");
        // Wrong old password: nothing changes.
        action.setOldPassword("wrong");
        action.setNewPassword("new");
        action.setVerify("new");
        action.changePassword();
        assertFalse(action.isChanged());

        action.setOldPassword("old");
        // Right old password but mismatched verification: still not changed, and the stored
        // password stays old.
        action.setVerify("typo");
        action.changePassword();
        assertFalse(action.isChanged());
        assertEquals("old", findUser("changer").getPassword());

        // Correct old password and matching verification; the new password then works for login.
        action.setVerify("new");
        action.changePassword();
        assertTrue(action.isChanged());
        assertEquals("new", findUser("changer").getPassword());
        assertTrue(logIn("changer", "new"));
    }

    @Test
    public void savesThePersonalViewSettings() throws Exception {
        assertTrue(register("viewer", "pw", "pw", null));
        assertTrue(logIn("viewer", "pw"));
        ChangePasswordAction action = (ChangePasswordAction) Component.getInstance("changePassword");
        UserSettings preferences = action.getPreferences();
        // A new user starts with the group summary enabled.
        assertTrue(preferences.isEnableGroupSummary());
        // The next session expects 50px back, not this value.
        preferences.setContentAreaHeight("20px");
        preferences.setDeviceTableSortOrder("[{\"name\":\"hostname\",\"ascending\":true}]");
        preferences.setSelectedDeviceGroup("All Devices");
        preferences.setEnableGroupSummary(false);
        action.savePreferences();

        // the next session reads them back
        UiTestSupport.nextSession();
        assertTrue(logIn("viewer", "pw"));
        // Reads the settings stored for the user who just logged in.
        UserSettings stored = UserSettings.getCurrent();
        assertFalse(stored.isEnableGroupSummary());
        assertEquals("50px", stored.getContentAreaHeight());
        assertEquals("All Devices", stored.getSelectedDeviceGroup());
        assertEquals("[{\"name\":\"hostname\",\"ascending\":true}]", stored.getDeviceTableSortOrder());
    }

    @Test
    public void managesUsersThroughTheGrid() throws Exception {
        assertTrue(logIn("admin", "admin"));
        UserManagementAction action = (UserManagementAction) Component.getInstance("userManagementAction");

        // Starts an empty user form; save needs the password and the retyped one to match, and a
        // new user is active.
        action.addUser();
        action.getUser().setLoginId("operator");
        action.getUser().setName("Operator");
        action.getUser().setEmailId("operator@example.org");
        action.getUser().setPassword("pw");
        action.getUser().setReTypePassword("pw");
        action.getUser().setUserGroup(User.UserGroup.READONLY);
        action.save();
        User operator = findUser("operator");
        assertTrue(operator.getActive());

        action.addUser();
        action.getUser().setLoginId("operator");
        action.getUser().setPassword("pw");
        action.getUser().setReTypePassword("pw");
        // Only one user with this login is stored after the refused duplicate.
        action.save(); // a duplicate login is refused
        assertEquals(1, ServiceLocator.getUserAdminService().searchUsers(criteria("operator")).size());

        // Matches only operator, since no other test registers a login containing "oper", so the
        // total is 1.
        action.getSearchCriteria().loginId = "oper";
        action.setGridSortOrderJson("{\"name\":\"loginId\",\"ascending\":true}");
        JSONObject grid = new JSONObject(action.getGridData(0, 10));
        assertEquals(1, grid.getInt("total"));
        // Offset 10 is past the single row, so the page is empty.
        assertEquals(0, new JSONObject(action.getGridData(10, 10)).getJSONArray("rows").length());
        JSONObject row = grid.getJSONArray("rows").getJSONObject(0);
        assertEquals("operator", row.getString("loginId"));
        assertEquals("operator@example.org", row.getString("emailId"));
        assertEquals("READONLY", row.getString("userGroup"));
        assertEquals(String.valueOf(operator.getId()), row.getString("id"));
        JSONArray columns = new JSONArray(action.getGridColumnsJson());
        // The first grid column is the login id.
        assertEquals("loginId", columns.getJSONObject(0).getString("field"));

        User admin = findUser("admin");
        // Selection is a comma-separated list of ids; the logged-in admin stays active while
        // operator is deactivated.
        action.setGridSelection(operator.getId() + "," + admin.getId());
        action.deActivateUser(); // not oneself
        assertFalse(findUser("operator").getActive());
        assertTrue(findUser("admin").getActive());

        action.setGridSelection(String.valueOf(operator.getId()));
        action.reActivateUser();
        assertTrue(findUser("operator").getActive());

        // Loads the selected user into the form.
        action.editSelectedUser();
        assertEquals("operator", action.getUser().getLoginId());

        action.removeUser();
        assertNull(findUser("operator"));
        // With the "oper" criteria still set, the grid is empty once operator is removed.
        assertEquals(0, new JSONObject(action.getGridData(0, 10)).getInt("total"));
    }

    /**
     * Builds service search criteria that set only the login id.
     */
    private static com.alvavia.service.useradmin.UserAdminService.SearchCriteria criteria(String loginId) {
        com.alvavia.service.useradmin.UserAdminService.SearchCriteria c =
                new com.alvavia.service.useradmin.UserAdminService.SearchCriteria();
        c.loginId = loginId;
        return c;
    }
}
