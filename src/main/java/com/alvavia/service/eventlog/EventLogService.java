package com.alvavia.service.eventlog;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.EventLog.EventType;
import com.alvavia.mc.device.Device;
import com.alvavia.service.device.DeviceChangeSet;

import java.util.Date;
import java.util.List;

public interface EventLogService {

    interface EventListener {

        void onNewEvent(EventLog event);

        void onDeviceUpdate(DeviceChangeSet event);

    }

    public static class EventLogSearchCriteria {
        public Date startDate;
        public Date endDate;
        public String deviceName;
        public String userName;
        public String message;
        public EventType eventType;
    }

	/**
	 * Find event by id
	 * @param id event id
	 * @return instance of {@link EventLog} or null if it is not found
	 */
	EventLog findEventLogById(long id);

	List<EventLog> searchEvents(EventLogSearchCriteria criteria, int first,
			int max, String sortField, boolean isAscending);

	EventLog recordEvent(EventType eventType, String message, Device device);

    EventLog recordEventWithException(EventType type, String message, Throwable tr, Device device);

	/**
	 * Removes events with date less than now() - @param(days)
	 * @param days number of days before, use 0 for removing all events
	 */
	void purgeEvents(int days);

	List<EventLog> findRecentEvents(int count);

    void notifyDeviceUpdate(DeviceChangeSet event);

    void addListener(EventListener listener);
    void removeListener(EventListener listener);

    int countEvents(EventLogSearchCriteria criteria);
}
