/*
 * Loads, creates, validates, searches and deletes users, and stores per-user preferences as JSON
 * array strings in Settings rows. Preference reads go through a static cache keyed by user id; a
 * key missing from the database is cached with the defaultSettings sentinel so later reads fall
 * back to the static defaults without querying again. Writes update or insert the Settings row,
 * flush, and then overwrite the cached entry. Creation assigns the single realm and validates
 * password confirmation and login-id uniqueness before merging.
 */
package com.alvavia.service.useradmin;

import com.alvavia.mc.Realm;
import com.alvavia.mc.Settings;
import com.alvavia.mc.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.ObjectNotFoundException;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.validator.InvalidStateException;
import org.hibernate.validator.InvalidValue;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.springframework.transaction.annotation.Transactional;

import unnamed.Messages;

public class UserManagerImpl implements UserManager {

	/**
	 * Identity sentinel cached for keys that have no stored row; it is compared with != and never
	 * read for its value.
	 */
	private Settings defaultSettings = new Settings();

	private static LogProvider log = Logging.getLogProvider(UserManagerImpl.class);

    private static final String EMPTY = "";
    private static final String ALL = "all";

    private static Map<UserPreferencesKey, String> defaultPreferenceValues = new HashMap<UserPreferencesKey, String>();

    /**
     * Shared by every instance and kept for the life of the class; entries are added or replaced
     * but never removed.
     */
    private static Map<Long, Map<UserPreferencesKey, Settings>> userSettingsCache = new ConcurrentHashMap<Long, Map<UserPreferencesKey, Settings>>();

    static {
        // The default for the device-group details view is a JSON array holding the single entry
        // "all".
        defaultPreferenceValues.put(UserPreferencesKey.DEVICE_GROUP_DETAILS_VIEW, toJsonArray(new String[] { ALL }));
    }

	@PersistenceContext
	private EntityManager entityManager;

    @Override
	public User findUserByLoginId(String loginId) {
	   // getSingleResult throws NoResultException when no user has this login id, which
	   // validateUser relies on.
	   return (User) entityManager
	            .createQuery(Messages.get("select u from User u where u.loginId = ?1"))
	            .setParameter(1, loginId)
	            .getSingleResult();
	}

    @Override
	public User getUserById(Long userId) throws ObjectNotFoundException {
        User result = User.findUserById(entityManager, userId);

        if (result == null) {
            throw new ObjectNotFoundException(Messages.get("") + userId);
        }

        return result;
	}

    private static String toJsonArray(String[] values) {
        return new JSONArray(Arrays.asList(values)).toString();
    }

    @Override
    @Transactional
    public User saveUser(User user) {
       // A user without an id is new and goes through createUser with validation; an existing one
       // is merged without validation.
       if (user.getId() == null) {
           return createUser(user);
       }
       return entityManager.merge(user);
    }

    @Override
    @Transactional
    public User createUser(User user) throws UserValidationException {
        // getSingleResult requires exactly one Realm row; zero or several make it throw before the
        // user is validated.
        Realm someRealm = (Realm) entityManager
                                 .createQuery(Messages.get("select r from Realm r"))
                                 .getSingleResult();
        user.setRealm(someRealm);
        validateUser(user);
        return entityManager.merge(user);
    }

    private String toLikePattern(String filterValue) {
        // Null or whitespace-only input is replaced by an empty filter, so the wrapped pattern
        // matches any non-null value.
        if (filterValue == null || filterValue.trim().length() == 0) {
            filterValue = EMPTY;
        }
        return Messages.get("%") + filterValue + Messages.get("%");
    }

    @Override
    @Transactional
    public void deleteUser(User user) {

        try {
            // Reloading by id gives remove a managed instance; if the user no longer exists, the
            // error is logged and nothing is thrown.
            user = getUserById(user.getId());
            entityManager.remove(user);
        } catch (ObjectNotFoundException e) {
            log.error(Messages.get("") + user.getId());
        }

    }

    private void validateUser(User user) throws UserValidationException {
        Map<String, Object> validationErrors = new HashMap<String, Object>(5);

        if (!user.getPassword().equals(user.getReTypePassword())) {
            validationErrors.put(Messages.get("reTypePassword"), Messages.get(""));
        }

        try {
            User someUser = findUserByLoginId(user.getLoginId());

            // Another user already holding this login id is an error; the same user, as judged by
            // equals, is not.
            if (someUser != null && !someUser.equals(user)) {
               validationErrors.put(Messages.get("loginId"), Messages.get("") + user.getLoginId() + Messages.get(""));
            }
        } catch (NoResultException e) {
            // Nothing to do
        }

        if (validationErrors.size() > 0) {
            throw new UserValidationException(validationErrors);
        }
    }

    @Override
    public String[] getPreferenceValues(User user, UserPreferencesKey key) {
        String jsonArray = getPreferenceValue(user, key);
        try {
            if (jsonArray != null) {
               // A stored array such as ["a","b"] yields {"a","b"}; a missing value or unparseable
               // text yields an empty array.
               JSONArray arr = new JSONArray(jsonArray);
               String[] result = new String[arr.length()];
               for(int i = 0; i < arr.length(); i++){
                  result[i] = arr.getString(i);
               }
               return result;
            }
        } catch (JSONException e) {
            // Can't parse.
            log.warn(Messages.get(""), e);
        }
        return new String[0];
    }

    @Override
    public String getPreferenceValue(User user, UserPreferencesKey key) {

        Map<UserPreferencesKey, Settings> userSettings = getUserSettingsCache(user);
        Settings item = userSettings.get(key);

        // A cached real Settings row answers directly; the sentinel skips this branch and falls to
        // the static default below.
        if (item != null && item != defaultSettings) {
            return item.getValue();
        }

        // Only the first row found is used and cached when several exist for the same user and
        // key.
        if (!userSettings.containsKey(key)) {
            List<Settings> settings = Settings.findByUserAndName(entityManager, user, key.name());

            if (!settings.isEmpty()) {
                userSettings.put(key, settings.get(0));
                return settings.get(0).getValue();
            }
            // default user setting to prevent for more db access
            userSettings.put(key, defaultSettings);
        }

        // read default value
        return defaultPreferenceValues.get(key);
    }

    @Override
    public List<User> searchUsers(SearchCriteria criteria) {
        // When email or realm name is blank, toFilterValue binds "all" to ?3 or ?5, making that
        // condition true so the filter is skipped.
        final StringBuffer query = new StringBuffer("select u from User u where u.loginId like ?1 and u.name like ?2"
                + " and (?3 = 'all' or u.emailId like ?4) and (?5 = 'all' or u.realm.name = ?6)");

        if (criteria.groupName != null) {
           // With criteria.any set, users without a group also match.
           query.append(Messages.get(" and (concat(u.userGroup, '') = ")).append("?7").append(criteria.any ? Messages.get(" or u.userGroup is null)") : Messages.get(")"));
        }

        // The sort field is placed in the query text, so only a plain identifier is accepted;
        // anything else leaves the results unsorted.
        if (criteria.sortField != null && criteria.sortField.matches("[A-Za-z_][A-Za-z0-9_]*")) {
           query.append(" order by u.").append(criteria.sortField).append(criteria.ascending ? " asc" : " desc");
        }

        Query q = entityManager.createQuery(query.toString());

        if (criteria.groupName != null) {
           q.setParameter(7, criteria.groupName);
        }

        q.setParameter(1,toLikePattern(criteria.loginId)).setParameter(2,toLikePattern(criteria.fullName))
                .setParameter(3,toFilterValue(criteria.email)).setParameter(4,toLikePattern(criteria.email))
                 .setParameter(5, toFilterValue(criteria.realmName)).setParameter(6,criteria.realmName);
         return q.getResultList();
    }

    @Override
    @Transactional
    public void setPreferenceValues(User user, UserPreferencesKey key,
            String[] values) {
        setPreferenceValue(user, key, toJsonArray(values));
    }

    private  String toFilterValue(Object obj) {
        if (obj == null || (obj instanceof String && ((String)obj).trim().length() == 0)) {
            return ALL;
        } else {
           return obj.toString();
        }
    }

    @Transactional
    @Override
    public void setPreferenceValue(User user, UserPreferencesKey key,
            String value) {

        // The first existing row is updated in place; otherwise a new row is persisted against the
        // user reloaded by id.
        List<Settings> settings = Settings.findByUserAndName(entityManager, user, key.name());

        Settings setting = null;

        if (settings.isEmpty()) {

            setting = new Settings(key.name(), entityManager.find(User.class, user.getId()), value);

            entityManager.persist(setting);

        } else {
            setting = settings.get(0);
            setting.setValue(value);
        }
        try {
            // Validation failures on flush are only logged, so the cache below is still updated
            // with the unsaved setting.
            entityManager.flush();
        } catch (InvalidStateException e) {
            for (InvalidValue val : e.getInvalidValues()) {
                log.warn(Messages.get("") + val.getMessage());
            }
        }

        Map<UserPreferencesKey, Settings> userSettings = getUserSettingsCache(user);

        userSettings.put(key, setting);
    }

    private Map<UserPreferencesKey, Settings> getUserSettingsCache(User user) {
        Map<UserPreferencesKey, Settings> userSettings = userSettingsCache.get(user.getId());

        // Double-checked creation: the second lookup under the lock keeps two threads from
        // installing separate maps for the same user.
        if (userSettings == null) {
           synchronized (userSettingsCache) {
               userSettings = userSettingsCache.get(user.getId());
               if (userSettings == null) {
                  userSettingsCache.put(user.getId(), userSettings = new ConcurrentHashMap<UserPreferencesKey, Settings>());
               }
           }
        }

        return userSettings;
    }
}
