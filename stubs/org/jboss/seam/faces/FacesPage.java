// Stand-in for JBoss Seam 2: org.jboss.seam.faces.FacesPage, the page's stored conversation id.
package org.jboss.seam.faces;

import java.io.Serializable;

import org.jboss.seam.core.Manager;

public class FacesPage implements Serializable {

    private String conversationId;

    public String getConversationId() {
        return conversationId;
    }

    public void storeConversation() {
        conversationId = Manager.instance().getCurrentConversationId();
    }
}
