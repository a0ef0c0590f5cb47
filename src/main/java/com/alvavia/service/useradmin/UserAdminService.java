/*
 * Declares user administration: fetch a user by id (declared to throw ObjectNotFoundException),
 * save, create with validation, delete, and a search driven by the public fields of
 * SearchCriteria. It also holds the default column order of the device table, and
 * UserValidationException carries error messages keyed by control id.
 */
package com.alvavia.service.useradmin;

import com.alvavia.mc.User;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

/**
 * User administration: find, create, save, delete and search users.
 */
public interface UserAdminService {

    /** Default column order of the device table (device attribute names). */
    public static final String[] DEFAULT_TABLE_STATE = new String[] { "hostname", "ipaddr", "hwaddr", "product",
            "version", "essid", "lastStatsTime" };

    public static class SearchCriteria {
        public String groupName;
        public boolean any;
        public String loginId;
        public String fullName;
        public String email;
        public String realmName;
        public String sortField;
        public boolean ascending;
    }

    /**
     * Invalid user data; the errors map control ids to messages.
     */
    public static class UserValidationException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final Map<String, Object> errors;

        public UserValidationException(String message) {
            super(message);
            // Never null: a message-only error gets an empty immutable map, so callers can iterate
            // getErrors() without a null check.
            this.errors = Collections.emptyMap();
        }

        public UserValidationException(Map<String, Object> errors) {
            // The message is the string form of the map's values, so {login: "taken"} gives
            // "[taken]".
            super(String.valueOf(errors.values()));
            this.errors = errors;
        }

        public Map<String, Object> getErrors() {
            return errors;
        }
    }

    User getUserById(Long userId) throws ObjectNotFoundException;

    User saveUser(User user);

    User createUser(User user) throws UserValidationException;

    void deleteUser(User user);

    List<User> searchUsers(SearchCriteria criteria);

}
