/*
 * Event-scoped Seam component behind a registration form for logged-in users, so a fresh instance
 * and a fresh registered flag exist for each request. @Create supplies a blank User that the form
 * fills along with the verify field. register stores the user only when the password equals verify
 * and no User has the same login id, attaching it to the single Realm.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.Realm;
import com.alvavia.mc.User;

import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.log.Log;

import unnamed.Messages;

@Scope(ScopeType.EVENT)
@Name("register")
@Restrict("#{identity.loggedIn}")
public class RegisterAction {
	public User newuser;
	private boolean registered;
	
	private String verify;
	
	@Logger private static Log log;
	
	@In private FacesMessages facesMessages;

	@In(create = true)
	private EntityManager em;


	@Create
	public void created(){
		newuser = new User();
		newuser.setLoginId("");
		newuser.setName("");
		newuser.setPassword("");
		// Leaving verify null means a submission without a verify value never matches the
		// password, even the empty default.
		verify = null;
	}
	
	@Destroy
	public void destroyed(){
	}
	
	public void invalid() {
		facesMessages.add(Messages.get(""));
	}
	
	public User getNewuser(){
		return newuser;
	}
	
	
	/**
	 * Get value for registered
	 * @return register value
	 */
	public boolean isRegistered(){
		return registered;
	}
	
	/**
	 * Set value for verify variable
	 * @param verify
	 */
	public void setVerify(String verify){
		this.verify = verify;
	}
	
	/**
	 * Register function
	 */
	@Transactional
	public void register() {
		// getPassword is dereferenced directly; created sets it to "", but a User given through
		// setNewuser must not have a null password.
		if (newuser.getPassword().equals(verify)) { // Verification. Is pwd correct?
			
			// Check for duplicates
			if (em.createQuery(Messages.get("select u from User u where u.loginId = ?1"))
			.setParameter(1, newuser.getLoginId())
			.getResultList().size()==0){
				log.info(Messages.get(""),new Object[0]);
				// getSingleResult throws unless exactly one Realm exists, so registration depends
				// on that single row.
				Realm r = (Realm)em.createQuery(Messages.get("select r from Realm r")).getSingleResult();
				newuser.setRealm(r);
				em.persist(newuser);
				// Flushing inside register makes constraint errors surface here, before registered
				// is set.
				em.flush();
				facesMessages.add(Messages.get("")+newuser.getLoginId(), new Object[0]);
				registered=true;
			} else {
				facesMessages.addToControl(Messages.get(""), Messages.get("")+newuser.getLoginId()+Messages.get(""));
			}
		} else {
			facesMessages.addToControl(Messages.get(""), Messages.get(""));
			// Clearing verify forces the user to re-enter it after a mismatch.
			verify = null;
		}
	}
	
	public void setNewuser(User user){
		this.newuser = user;
	}
	
	
	public String getVerify(){
		return verify;
	}
}
