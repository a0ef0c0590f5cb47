// Stand-in for org.ajax4jsf.webapp.PollEventsManager (ajax4jsf / RichFaces 3): the push-events manager kept as a
// servlet context attribute.
package org.ajax4jsf.webapp;

public class PollEventsManager {

    public static final String EVENTS_MANAGER_KEY = PollEventsManager.class.getName();
}
