/*
 * Fetches the newest event-log entry once per request, in the constructor, and formats it as one
 * line of text. When the entry has a device, the line starts with the device's IP address.
 * getRecentEntry cuts that line to 50 characters.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.EventLog;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.eventlog.EventLogService;

import java.util.List;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.log.Log;

import unnamed.Messages;

@Name("searchsystemlogasync")
@Scope(ScopeType.EVENT)
@BypassInterceptors
public class SearchSystemAsync {



	@Logger private static Log log;
	private List<EventLog> evlogs;
	private EventLogService service;


	public SearchSystemAsync() {
		this.service = ServiceLocator.getEventLogService();
		// Default criteria are used with first row 0 and a row count of 1, so at most one entry is
		// fetched.
		this.evlogs = service.searchEvents(new EventLogService.EventLogSearchCriteria(), 0, 1, null,false);

	}


    public String getRecentEntryFull() {
		log.debug(Messages.get(""));

    	StringBuilder returnString = new StringBuilder();
    	if (evlogs == null || evlogs.isEmpty()) {
    		returnString.append(Messages.get(""));
    	} else {
	    	// The IP prefix is added only when the entry has a device. Otherwise the line is just
	    	// the message.
	    	if (evlogs.get(0).getDevice() != null) {
	    		returnString.append(evlogs.get(0).getDevice().getIpaddr() + Messages.get(""));
	    	}
	    	returnString.append(evlogs.get(0).getMessage());
    	}
    	return returnString.toString();
    }
    public String getRecentEntry() {
		log.debug(Messages.get(""));

    	String tmp = getRecentEntryFull();
		// An empty result is replaced by a localized fallback text before the length check.
		if (tmp == null || tmp.length() <= 0) {
			tmp = Messages.get("");
		}
		// Example: an 80-character line keeps its first 50 characters, and a suffix is appended.
		if (tmp.length() > 50) {
			return tmp.substring(0, 50) + Messages.get("");
		}
    	return tmp;
    }
}
