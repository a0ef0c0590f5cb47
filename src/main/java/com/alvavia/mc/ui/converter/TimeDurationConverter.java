/*
 * Output-only JSF converter that turns a count of seconds into an optional day count followed by
 * hours, minutes and seconds joined by colons; getAsObject always throws.
 */
package com.alvavia.mc.ui.converter;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import unnamed.Messages;

public class TimeDurationConverter implements Converter {

	/**
	 * The number in argument is always in seconds
	 */
	public TimeDurationConverter() {
		super();
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		throw new UnsupportedOperationException(Messages.get(""));
	}

	/**
	 * Converts seconds to (days,)hours:minutes:seconds, as a String, for display
	 */
	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return null;
		} else if (!(value instanceof Number)) {
			try {
				value = new Long(value.toString());
			} catch (Exception e) {
				throw new IllegalArgumentException(Messages.get(""));
			}
		}

		long seconds = ((Number) value).longValue();
		// Negative durations show as zero.
		if (seconds < 0)
			seconds = 0;

		// Each unit is a truncated total and the modulo steps below keep only the remainder, so
		// 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second.
		long minutes = seconds / 60;
		long hours = minutes / 60;
		long days = hours / 24;

		StringBuilder buffer = new StringBuilder();

		// The day part is left out entirely for durations under 86400 seconds.
		if (days > 0) {
			buffer.append(String.valueOf(days));
			buffer.append(Messages.get(" day"));
			// The plural s is added only from 2 days up.
			if (days > 1) {
				buffer.append('s');
			}
			buffer.append(' ');
		}

		NumberFormat fmt = new DecimalFormat(Messages.get("00"));
		buffer.append(fmt.format(hours % 24));
		buffer.append(':');
		buffer.append(fmt.format(minutes % 60));
		buffer.append(':');
		buffer.append(fmt.format(seconds % 60));

		return buffer.toString();
	}

}
