// Stand-in for org.ajax4jsf.webapp.PollEventsManager (ajax4jsf / RichFaces 3): the push-events manager kept as a
// servlet context attribute; its cache holds the push-event counters.
package org.ajax4jsf.webapp;

import org.ajax4jsf.cache.LRUMapCache;

public class PollEventsManager {

    public static final String EVENTS_MANAGER_KEY = PollEventsManager.class.getName();

    private LRUMapCache cache;
}
