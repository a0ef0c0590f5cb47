// Stand-in for JBoss Seam 2: org.jboss.seam.faces.FacesMessages, the built-in component facesMessages.
package org.jboss.seam.faces;

import javax.faces.application.FacesMessage;

import org.jboss.seam.Component;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.core.Interpolator;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.international.StatusMessages;

@Name("facesMessages")
@Scope(ScopeType.CONVERSATION)
public class FacesMessages extends StatusMessages {

    public static FacesMessages instance() {
        return (FacesMessages) Component.getInstance(FacesMessages.class, true);
    }

    public void add(FacesMessage.Severity severity, String messageTemplate, Object... params) {
        add(StatusMessage.Severity.values()[severity.getOrdinal()], messageTemplate, params);
    }

    /**
     * there is no resource bundle, so the key is not looked up: the message comes from the template (most templates the
     * project passes are blank, which makes a blank message)
     */
    public static FacesMessage createFacesMessage(FacesMessage.Severity severity, String key,
            String defaultMessageTemplate, Object... params) {
        return new FacesMessage(severity, Interpolator.interpolate(
                defaultMessageTemplate == null ? "" : defaultMessageTemplate, params), null);
    }
}
