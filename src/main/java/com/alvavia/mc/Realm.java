/*
 * Stores a named realm as a JPA entity with a generated id and a required name of at most 100
 * characters, checked by the Hibernate validator annotations.
 */
package com.alvavia.mc;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.validator.Length;
import org.hibernate.validator.NotNull;
import org.jboss.seam.annotations.Name;

import unnamed.Messages;

@Entity
@Name("Realm")
@Table(name = "Realm")
public class Realm {

    @Id
    @GeneratedValue
    @Column(name = "realm_id")
    private Long id;
    
    @NotNull
    @Length(max = 100)
    private String name;
    
    /**
     * The no-arg constructor required by Hibernate.
     */
    public Realm() {}
    
    /**
     * Leaves the id null; the id is assigned from the generator when the entity is persisted.
     */
    public Realm(String name) {
        this.name = name;
    }
    
    public Long getId() {
        return this.id;
    }
    
    @Override
    public String toString() {
        // The text is a prefix from Messages followed by the raw name, which prints as "null" when
        // the name is unset.
        StringBuilder sb = new StringBuilder(Messages.get(""));
        sb.append(name);
        return sb.toString();
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
}
