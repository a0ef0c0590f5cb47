/*
 * Seam authenticator: looks up the user whose login id is the entered username. It accepts only
 * when the entered password equals the stored one and the user's active flag is not FALSE (null
 * counts as active). It then outjects the user into the session as currentuser.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.service.ServiceLocator;

import javax.persistence.NoResultException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Out;
import org.jboss.seam.security.Identity;

@Name("authenticator")
public class AuthenticatorAction {

   @In (required=true, create=false) private Identity identity;

   @Out (required=false, scope=ScopeType.SESSION)
   private User currentuser;

   public boolean authenticate() {
      try {
         User user = ServiceLocator.getUserAdminService().findUserByLoginId(identity.getUsername());
         if (identity.getPassword().equals(user.getPassword()) &&
             !Boolean.FALSE.equals(user.getActive())) {
            currentuser = user;
            return true;
         }
         return false;
      } catch (NoResultException ex) {
      }
      return false;
   }

}
