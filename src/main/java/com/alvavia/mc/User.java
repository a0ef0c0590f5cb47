/*
 * Maps an application user to the Users table: login id, password, display name, email, active
 * flag, group and realm. The nested UserGroup enum fixes each group's permission set once, when
 * the class loads, and hands it out read-only. findUserById is the single lookup helper and simply
 * wraps EntityManager.find.
 */
package com.alvavia.mc;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.validator.Length;
import org.hibernate.validator.NotNull;

/**
 * A user of the controller. The password is kept in clear text: it is compared
 * with the entered one and mailed on password recovery.
 */
@Entity
@Table(name = "Users")
public class User implements Serializable {

    /**
     * User groups and what their members may do.
     */
    public static enum UserGroup {
        /**
         * allOf gives ADMIN every Permission constant, including any added later; READONLY gets
         * VIEW only.
         */
        ADMIN(EnumSet.allOf(Permission.class)),
        READONLY(EnumSet.of(Permission.VIEW));

        public static enum Permission {
            VIEW, MANAGE
        }

        /**
         * Wrapped as unmodifiable in the constructor, so callers of getPermissions cannot change a
         * group's rights.
         */
        private final Set<Permission> permissions;

        private UserGroup(Set<Permission> permissions) {
            this.permissions = Collections.unmodifiableSet(permissions);
        }

        public Set<Permission> getPermissions() {
            return permissions;
        }
    }

    /**
     * IDENTITY: the database assigns the key on insert, so the id stays null until the row has
     * been written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "user_id")
    private Long id;

    /**
     * Required, unique and at most 100 characters: the validator rejects longer values and the
     * column rejects duplicates.
     */
    @NotNull
    @Length(max = 100)
    @Column(name = "loginId", nullable = false, unique = true)
    private String loginId;

    @Column(name = "password")
    private String password;

    @Transient
    private String reTypePassword;

    @Column(name = "name")
    private String name;

    @Column(name = "emailId")
    private String emailId;

    /**
     * A Boolean rather than a boolean, so a row may hold null here.
     */
    @Column(name = "active")
    private Boolean active;

    /**
     * Stored by name, so renaming a group constant orphans existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "userGroup")
    private UserGroup userGroup;

    /**
     * Many users can share one realm, linked through the realm_id column.
     */
    @ManyToOne
    @JoinColumn(name = "realm_id")
    private Realm realm;

    /**
     * The no-arg constructor required by Hibernate.
     */
    public User() {}

    public static User findUserById(EntityManager entityManager, Long id) {
        // Returns null when no user has this id.
        return entityManager.find(User.class, id);
    }

    public Long getId() {
        return id;
    }

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The password typed a second time in the user form; not stored. */
    public String getReTypePassword() {
        return reTypePassword;
    }

    public void setReTypePassword(String reTypePassword) {
        this.reTypePassword = reTypePassword;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    /** null counts as active */
    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    public Realm getRealm() {
        return realm;
    }

    public void setRealm(Realm realm) {
        this.realm = realm;
    }

    @Override
    public String toString() {
        // Renders as the login id alone, which is null while unset.
        return loginId;
    }
}
