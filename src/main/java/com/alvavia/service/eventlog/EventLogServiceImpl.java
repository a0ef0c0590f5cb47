/*
 * Persists event-log entries, searches and counts them with dynamically built queries, deletes old
 * ones, and fans new events and device updates out to registered listeners. Both recording methods
 * reload the device through the entity manager, persist and flush the event, then call every
 * listener in the same transaction. searchEvents and countEvents share buildCriteriaParams and
 * buildWhereClause, whose ordered map keeps the condition fragments and their bound values in
 * step. The listener map is shared by all calls on one instance and may be changed while
 * notifications run.
 */
package com.alvavia.service.eventlog;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.device.Device;
import com.alvavia.service.device.DeviceChangeSet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;
import org.springframework.transaction.annotation.Transactional;

import unnamed.Messages;

public class EventLogServiceImpl implements EventLogService {

    /**
     * Used as a concurrent set with each listener as both key and value; iterating its key set is
     * weakly consistent, so adding or removing a listener during a notification loop does not
     * throw ConcurrentModificationException.
     */
    private final Map<EventListener, EventListener> eventListeners = new ConcurrentHashMap<EventListener, EventListener>();

    private static LogProvider log = Logging.getLogProvider(EventLogServiceImpl.class);

    @PersistenceContext
    EntityManager entityManager;

    @Override
    public void removeListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    @Override
    @Transactional
    public EventLog recordEvent(EventType type, String message, Device device) {

        EventLog event = new EventLog(type, message);

        // The device is looked up again by id so that the event refers to an entity managed by
        // this persistence context rather than to the caller's possibly detached instance.
        if (device != null) {
           event.setDevice(Device.findDeviceById(entityManager, device.getId()));
        }

        entityManager.persist(event);

        // Flushing before notification makes the insert and any constraint failure happen here, so
        // listeners only see an event the database has accepted; an exception from a listener
        // propagates out and skips the remaining listeners.
        entityManager.flush();

        for (EventListener listener : eventListeners.keySet()) {
            listener.onNewEvent(event);
        }

        return event;
    }

	@Override
	public List<EventLog> searchEvents(final EventLogSearchCriteria criteria, int first,
			int max, String sortField, boolean isAscending) {


        // A non-positive page size is rejected before any query is built.
        if (max <= 0) {
        	throw new IllegalArgumentException(Messages.get(""));
        }

        final Map<String, Object> params = buildCriteriaParams(criteria);

		StringBuilder sqlQuery = new StringBuilder(Messages.get("select e from EventLog e left join e.device d"));
		sqlQuery.append(buildWhereClause(params));

        // the sort field goes into the query text, so only plain property names are accepted
        if (sortField == null || !sortField.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
        	sortField = Messages.get("createdTime");
        }
        // device columns sort over the left join, so that events without a device stay in the result
        sortField = sortField.startsWith("device.") ? "d" + sortField.substring("device".length()) : "e." + sortField;
        sqlQuery.append(Messages.get(" order by ")).append(sortField).append(Messages.get(" ")).append(isAscending? Messages.get("asc") :Messages.get("desc"));

        log.info(Messages.get("") + sqlQuery.toString());

        Query q = entityManager.createQuery(sqlQuery.toString());

    	// Positional parameters start at 1 and follow the LinkedHashMap insertion order, which is
    	// the same order buildWhereClause used for the fragments, so each value lands on its own
    	// placeholder.
    	int i = 1;

    	// set values of parameters
        for (Object value : params.values()) {
              q.setParameter(i++, value);
        }

        // first is the zero-based offset of the page and max its size.
        q.setFirstResult(first).setMaxResults(max);

        return q.getResultList();
	}

	@Override
	public int countEvents(final EventLogSearchCriteria criteria) {

        final Map<String, Object> params = buildCriteriaParams(criteria);

		StringBuilder sqlQuery = new StringBuilder(Messages.get("select count(e) from EventLog e"));
		sqlQuery.append(buildWhereClause(params));

        log.info(Messages.get("") + sqlQuery.toString());

        Query q = entityManager.createQuery(sqlQuery.toString());

    	int i = 1;

    	// set values of parameters
        for (Object value : params.values()) {
              q.setParameter(i++, value);
        }

        // A JPA count query yields a Long, so the result is read through Number and narrowed to
        // int.
        Number number = (Number)q.getSingleResult();
        log.info(Messages.get("") + number.intValue());
        return number.intValue();
	}

	/**
	 * Joins the map's keys, in iteration order, into one condition string: the first key follows
	 * the where keyword text and each later key the and keyword text; an empty map yields an empty
	 * string, so the query runs unfiltered.
	 */
	private String buildWhereClause(Map<String, Object> params) {
		StringBuilder where = new StringBuilder();
		boolean first = true;
		// build dynamic 'where' parameters
		for (Entry<String, Object> nvp : params.entrySet()) {
			if (first) {
				where.append(Messages.get(" where "));
				first = false;
			} else {
				where.append(Messages.get(" and "));
			}
			where.append(nvp.getKey());
		}
		return where.toString();

	}

	@Override
	public List<EventLog> findRecentEvents(int count) {
		return EventLog.findRecentEventsForSystem(entityManager, count);
	}

    @Override
    @Transactional
    public void purgeEvents(int days) {

        // The long literal keeps the product from overflowing int; for days = 7 it is 604,800,000
        // ms, and days = 0 sets the limit to now, removing every event created before this call.
        long maxAgeMillis = 24L * 3600 * 1000 * days;

        Date limitDate = new Date(System.currentTimeMillis() - maxAgeMillis);

        log.info(Messages.get("") + limitDate);

        int removed = entityManager
                         .createQuery(Messages.get("delete from EventLog e where e.createdTime < ?1"))
                         .setParameter(1, limitDate)
                         .executeUpdate();

        log.info(Messages.get("") + removed + Messages.get(""));
    }

    @Override
    public void notifyDeviceUpdate(DeviceChangeSet event) {
        for (EventListener listener : eventListeners.keySet()) {
            listener.onDeviceUpdate(event);
        }
    }

    /**
     * Each non-null criterion adds one entry whose key is a condition fragment and whose value is
     * bound to that fragment's placeholder; the insertion order device, start date, end date,
     * event type, message is the order of binding.
     */
    private Map<String, Object> buildCriteriaParams(
            EventLogSearchCriteria criteria) {
        final Map<String, Object> params = new LinkedHashMap<String, Object>();

        if (criteria.deviceName != null) {
        	  params.put(Messages.get("e.device.hwaddr = ?"), criteria.deviceName);

        }
        if (criteria.startDate != null) {
        	  params.put(Messages.get("e.createdTime >= ?"), criteria.startDate);
        }

        if (criteria.endDate != null) {
        	  params.put(Messages.get("e.createdTime <= ?"), criteria.endDate);
        }

        if (criteria.userName != null) {
        }

        if (criteria.eventType != null) {
            params.put(Messages.get("e.eventType = ?"), criteria.eventType);
        }

        if (criteria.message != null) {
        	// The text is wrapped in wildcards on both sides, giving a case-insensitive substring
        	// match on the message.
        	params.put(Messages.get("upper(e.message) like upper(?)"), Messages.get("%") + criteria.message + Messages.get("%"));
        }
		return params;
	}

    @Override
    public void addListener(EventListener listener) {
        // Putting the same listener again only replaces its own entry, so it is never notified
        // twice.
        eventListeners.put(listener, listener);
        log.info(Messages.get("") + listener);
    }

    @Override
    @Transactional
    public EventLog recordEventWithException(EventType type, String message, Throwable tr, Device device) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        // The full stack trace is rendered into the in-memory writer and stored on the event as
        // text.
        tr.printStackTrace(pw);


        EventLog event = new EventLog(type, message);

        // A null device leaves the event without one; otherwise the device is reloaded by id, as
        // in recordEvent.
        event.setDevice(device != null? Device.findDeviceById(entityManager, device.getId()) : null);

        event.setStackTrace(sw.toString());

        entityManager.persist(event);

        entityManager.flush();

        for (EventListener listener : eventListeners.keySet()) {
            listener.onNewEvent(event);
        }

        return event;
    }

	@Override
	public EventLog findEventLogById(long id) {
		return entityManager.find(EventLog.class, id);
	}

}
