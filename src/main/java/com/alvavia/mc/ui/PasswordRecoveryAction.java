/*
 * Page-scoped Seam component that emails a user's stored password to that user's own address. The
 * login id comes from the injected Identity and is looked up through the user admin service. A
 * blank id, an unknown user or a user without an email address each add an error message and stop.
 * Otherwise a plain-text message is built and sent through Spring's JavaMailSender, and the result
 * is reported as a status message.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.useradmin.PreferenceKeys;

import javax.mail.Message;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.persistence.NoResultException;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.jboss.seam.security.Identity;
import org.springframework.mail.MailSender;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.util.StringUtils;

import unnamed.Messages;

@Name("passwordRecoveryAction")
@Scope(ScopeType.PAGE)
public class PasswordRecoveryAction {
	@In private FacesMessages facesMessages;

	@In private Identity identity;
	

    LogProvider log = Logging.getLogProvider(PasswordRecoveryAction.class);

    public void sendPasswordByEmail()
    {
    	String username = identity.getUsername();
    	if (username == null || username.trim().length() == 0)
    	{
    		this.facesMessages.add(Messages.get(""));
    			return;
    	}
    	User user = null;
    	PreferenceKeys userAdminService = ServiceLocator.getUserAdminService();
    	try
    	{
    		// A NoResultException from the lookup counts as an unknown user, so user is set
    		// whenever execution continues past this block.
    		user = userAdminService.findUserByLoginId(username);
    		if (user.getEmailId() == null)
    		{
    			this.facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[]{});
    			log.error(Messages.get("") + user.getLoginId() + Messages.get("") + "********" + Messages.get(""));
    			return;
    		}
    	}
    	catch (NoResultException nre)
    	{
    		this.facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[]{});
    			return;
    	}
    	// The MailSender bean is fetched by type and cast, since createMimeMessage belongs to
    	// JavaMailSender.
    	JavaMailSender mailSender = (JavaMailSender)ServiceLocator.getContext().getBean(MailSender.class);
    	try
    	{
    		MimeMessage message = mailSender.createMimeMessage();
    		message.setSubject(Messages.get("Password recovery"));
    		String from = ServiceLocator.getSystemSettings().getMailUserName();
    		// The configured mail user name is used as sender only when it has text and contains
    		// the separator; otherwise the recipient's own address is used as sender too.
    		if (!StringUtils.hasText(from) || !from.contains(Messages.get("@")))
    			from = user.getEmailId();
    		message.setFrom(new InternetAddress(from, Messages.get("")));
    		message.addRecipient( Message.RecipientType.TO, new InternetAddress(user.getEmailId()));
    		
    		StringBuilder buffer = new StringBuilder();
    		buffer.append(Messages.get("User: ")).append(username).append(Messages.get("\nPassword: ")).append(user.getPassword()).append(Messages.get("\n"));
    		message.setContent(buffer.toString(), Messages.get("text/plain"));
    		mailSender.send(message);
    		this.facesMessages.add(StatusMessage.Severity.INFO, Messages.get(""), new Object[]{});
    	}
    	catch (Exception e)
    	{
    		this.facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""), new Object[]{});
    		log.error(Messages.get("") + user.getLoginId() + Messages.get("") + "********" + Messages.get(""), e);
    	}
    }
}
