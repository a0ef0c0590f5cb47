// Stand-in for JBoss Seam 2: org.jboss.seam.core.Manager, the conversation manager of the current call.
// Conversations are the plain per-call conversation context; the manager only keeps the ids it is given.
package org.jboss.seam.core;

import java.util.List;

import org.jboss.seam.ScopeType;
import org.jboss.seam.contexts.Context;

public class Manager {

    private static final String NAME = "org.jboss.seam.core.manager";

    private List<String> currentConversationIdStack;
    private String currentConversationId;

    /** the manager of this thread's call (kept in the event context) */
    public static Manager instance() {
        Context event = ScopeType.EVENT.getContext();
        Manager manager = (Manager) event.get(NAME);
        if (manager == null) {
            manager = new Manager();
            event.set(NAME, manager);
        }
        return manager;
    }

    public void setCurrentConversationIdStack(List<String> currentConversationIdStack) {
        this.currentConversationIdStack = currentConversationIdStack;
    }

    public String getCurrentConversationId() {
        return currentConversationId;
    }

    public void setCurrentConversationId(String currentConversationId) {
        this.currentConversationId = currentConversationId;
    }
}
