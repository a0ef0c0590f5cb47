// Stand-in for JBoss Seam 2: org.jboss.seam.ScopeType, the contexts of org.jboss.seam.contexts.Contexts.
package org.jboss.seam;

import org.jboss.seam.contexts.Context;
import org.jboss.seam.contexts.Contexts;

public enum ScopeType {
    EVENT, PAGE, CONVERSATION, SESSION, APPLICATION,
    /** default of @Out and @Factory: the scope of the component */
    UNSPECIFIED;

    /** true when this thread has the context (set up by Lifecycle or SeamFilter) */
    public boolean isContextActive() {
        return context() != null;
    }

    /** the thread's context of this scope; throws when it is not active */
    public Context getContext() {
        Context context = context();
        if (context == null) {
            throw new IllegalStateException("No active " + name().toLowerCase() + " context");
        }
        return context;
    }

    private Context context() {
        switch (this) {
        case EVENT:
            return Contexts.getEventContext();
        case PAGE:
            return Contexts.getPageContext();
        case CONVERSATION:
            return Contexts.getConversationContext();
        case SESSION:
            return Contexts.getSessionContext();
        case APPLICATION:
            return Contexts.getApplicationContext();
        default:
            return null;
        }
    }
}
