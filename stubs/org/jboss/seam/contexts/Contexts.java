// Stand-in for JBoss Seam 2: org.jboss.seam.contexts.Contexts. The event, page, conversation and session contexts
// belong to the thread (set up by Lifecycle.beginCall or, per web request, by SeamFilter); the application context
// is one map for the whole program, active on the threads that have the others.
package org.jboss.seam.contexts;

import org.jboss.seam.Component;

public class Contexts {

    private static final ThreadLocal<Context> eventContext = new ThreadLocal<Context>();
    private static final ThreadLocal<Context> pageContext = new ThreadLocal<Context>();
    private static final ThreadLocal<Context> conversationContext = new ThreadLocal<Context>();
    private static final ThreadLocal<Context> sessionContext = new ThreadLocal<Context>();
    private static final BasicContext applicationContext = new BasicContext();
    private static final ThreadLocal<Boolean> resumed = new ThreadLocal<Boolean>();

    public static Context getEventContext() {
        return eventContext.get();
    }

    public static Context getPageContext() {
        return pageContext.get();
    }

    public static Context getConversationContext() {
        return conversationContext.get();
    }

    public static Context getSessionContext() {
        return sessionContext.get();
    }

    public static Context getApplicationContext() {
        return eventContext.get() != null ? applicationContext : null;
    }

    /** the value of a context variable, searching the event, page, conversation, session and application contexts */
    public static Object lookupInStatefulContexts(String name) {
        Context[] contexts = {getEventContext(), getPageContext(), getConversationContext(), getSessionContext(),
                getApplicationContext()};
        for (Context context : contexts) {
            Object value = context == null ? null : context.get(name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    static void begin(Context session) {
        begin(session, new BasicContext(), new BasicContext());
        resumed.remove();
    }

    /** the page and conversation contexts are the caller's, kept between its requests: end() leaves them alone */
    static void begin(Context session, Context page, Context conversation) {
        eventContext.set(new BasicContext());
        pageContext.set(page);
        conversationContext.set(conversation);
        sessionContext.set(session);
        resumed.set(Boolean.TRUE);
    }

    /** outjects what is still pending, then destroys the thread's contexts (the session too when it is a plain map) */
    static void end() {
        try {
            if (eventContext.get() != null) {
                Component.outjectPending();
            }
        } finally {
            Context session = sessionContext.get();
            Context[] contexts = resumed.get() != null ? new Context[] {eventContext.get(), session}
                    : new Context[] {eventContext.get(), pageContext.get(), conversationContext.get(), session};
            resumed.remove();
            eventContext.remove();
            pageContext.remove();
            conversationContext.remove();
            sessionContext.remove();
            for (Context context : contexts) {
                if (context instanceof BasicContext) {
                    ((BasicContext) context).destroy();
                }
            }
        }
    }

    static void destroyApplication() {
        applicationContext.destroy();
    }
}
