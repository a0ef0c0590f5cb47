/*
 * Stores named text settings as JPA entities, either tied to one user or global when the user is
 * null. Two static queries read them back by name, one per user and one for the global row, and
 * lifecycle callbacks stamp the creation and modification times. The name cannot be changed once
 * the row is inserted.
 */
package com.alvavia.mc;

import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NoResultException;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.hibernate.validator.Length;
import org.hibernate.validator.NotNull;

import unnamed.Messages;

@Entity
@Table(name = "Settings")
public class Settings {
    
    /**
     * The column length is 1024 * 1024 * 10 = 10485760, about ten megabytes of text.
     */
    @NotNull
    @Lob
    @Column(length = 1024 * 1024 * 10)
    private String value;
    
    @NotNull
    @Length(max = 100)
    @Column(name = "name", nullable = false, updatable = false)
    private String name;
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "mtime", nullable = false)
    private Date modifiedDate;
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "ctime", nullable = false, updatable = false)
    private Date createdDate;
    
   public String getName() {
		return name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Id
    @GeneratedValue
    @Column(name = "settings_id")
    private Long id;
    
    /**
     * Cascading PERSIST and MERGE saves or merges a new or detached user together with the
     * setting; a null user_id marks a global setting.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "user_id", nullable = true)
    private User user;
    
    
    /**
     * The no-arg constructor required by Hibernate.
     */
    public Settings() {}
    
    

	/**
	 * Returns every setting with this name for the user, as a list that is empty when none match,
	 * so duplicates come back rather than failing.
	 */
	public static List<Settings> findByUserAndName(EntityManager entityManager, User user, String name)  {
		return entityManager.createQuery(Messages.get("select s from Settings s where s.user = ?1 and s.name = ?2")).setParameter(1, user).setParameter(2, name)
	        .getResultList();
	}
	
	/**
	 * Looks only at global rows, where user is null, and maps no match to null; more than one
	 * match is not caught here and propagates from getSingleResult.
	 */
	public static Settings findByNameOpt(EntityManager entityManager, String name) {
		try {
			return (Settings) entityManager.createQuery(Messages.get("select s from Settings s where s.name = ?1 and s.user is null")).setParameter(1, name).getSingleResult();
		} catch (NoResultException e) {
			return null;
		}
	}
	
    public User getUser() {
        return user;
    }

    public Long getId() {
        return this.id;
    }
 
    /**
     * Both timestamps get the same Date instance on insert, which satisfies the non-null mtime and
     * ctime columns before the first flush.
     */
    @PrePersist
    public void prePersist() {
        createdDate = new Date();
        modifiedDate = createdDate;
    }   
    
    public void setUser(User user) {
        this.user = user;
    }
    
    public Date getModifiedDate() {
        return modifiedDate;
    }
    
    /**
     * Only mtime moves on updates; ctime is both set once in prePersist and marked not updatable.
     */
    @PreUpdate
    public void preUpdate() {
        modifiedDate = new Date();
    }
    
    public Date getCreatedDate() {
        return createdDate;
    }
    
    public Settings(String name, User user, String value) {
    	this.name = name;
    	this.user = user;
    	this.value = value;
    }
    
    public String getValue() {
    	return value;
    }
    
    @Override
    public String toString() {
        ToStringBuilder sb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        
        // The field labels come from Messages; the user is printed via its own toString.
        sb.append(Messages.get(""), getName());
        sb.append(Messages.get(""), getUser());
        sb.append(Messages.get(""), getValue());
        
        return sb.toString();
    } 
    
    /**
     * A null user makes this a global setting, the kind findByNameOpt finds.
     */
    public Settings(String name, String value) {
    	this(name, null, value);
    }
}
