// Stand-in for JBoss Seam 2: org.jboss.seam.contexts.Lifecycle, sets up and tears down the thread's contexts.
package org.jboss.seam.contexts;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jboss.seam.Component;

public class Lifecycle {

    /** contexts for a call on a non-web thread (Quartz job, Spring transaction): all plain maps */
    public static void beginCall() {
        Contexts.begin(new BasicContext());
    }

    public static void endCall() {
        Contexts.end();
    }

    /** contexts for a web request: the session context is the HttpSession's attributes */
    public static void beginRequest(HttpServletRequest request) {
        Contexts.begin(new SessionContext(request));
    }

    /** contexts for a web request that resumes a page and a conversation which the caller keeps between requests */
    public static void beginRequest(HttpServletRequest request, Context page, Context conversation) {
        Contexts.begin(new SessionContext(request), page, conversation);
    }

    public static void endRequest() {
        Contexts.end();
    }

    /** finds the components at start (instead of on the first lookup) */
    public static void beginApplication() {
        Component.forName(""); // any lookup makes the registry scan the classpath
    }

    /** destroys the application-scoped components */
    public static void endApplication() {
        Contexts.destroyApplication();
    }

    private static class SessionContext implements Context {

        private final HttpServletRequest request;

        SessionContext(HttpServletRequest request) {
            this.request = request;
        }

        public Object get(String name) {
            HttpSession session = request.getSession(false);
            return session == null ? null : session.getAttribute(name);
        }

        public void set(String name, Object value) {
            if (value == null) {
                remove(name);
            } else {
                request.getSession(true).setAttribute(name, value);
            }
        }

        public void remove(String name) {
            HttpSession session = request.getSession(false);
            if (session != null) {
                session.removeAttribute(name);
            }
        }
    }
}
