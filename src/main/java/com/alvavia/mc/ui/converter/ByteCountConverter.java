/*
 * Output-only JSF converter that shows a byte count with a unit letter by dividing by 1024 until
 * the value fits; getAsObject always throws. formatValue works out the same scale and returns the
 * divisor and unit as a pair.
 */
package com.alvavia.mc.ui.converter;

import java.math.BigDecimal;
import java.math.MathContext;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import unnamed.Messages;

public class ByteCountConverter implements Converter {
	private static BigDecimal BD1024 = new BigDecimal(1024);
	private static BigDecimal BD1000 = new BigDecimal(1000);
	/**
	 * Three significant digits, used for display rounding and for each division.
	 */
	private static MathContext MC = new MathContext(3);
	private static String units[] = { "",
			Messages.get("K"), Messages.get("M"),
			Messages.get("G"), Messages.get("T") };

	public ByteCountConverter() {
		super();
	}

	/**
	 * Formats a byte count for display, scaled by powers of 1024 with the matching unit.
	 */
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return null;
		} else if (!(value instanceof BigDecimal)) {
			try {
				value = new BigDecimal(value.toString());
			} catch (Exception e) {
				return Messages.get("");
			}
		}

		BigDecimal source = (BigDecimal) value;
		for (int i = 0, unit = 0; i < units.length; ++i, ++unit) {
			// Below 1000 the value is rounded and shown, e.g. 1536 divides once to 1.5 and prints
			// with units[1]; 1000 to 1023, or anything at the last unit, prints its integer part.
			if (source.compareTo(BD1000) < 0) {
				return source.round(MC) + units[unit];
			} else if (source.compareTo(BD1024) < 0 || unit == units.length - 1) {
				return source.intValue() + units[unit];
			} else {
				source = source.divide(BD1024, MC);
			}
		}
		return source.intValue() + units[units.length - 1];
	}

	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		throw new UnsupportedOperationException(Messages.get(""));
	}

	/**
	 * Returns the divisor (a power of 1024) and the matching unit as Object[]
	 * 
	 * @param value
	 *            the number of bytes
	 */
	public Object[] formatValue(BigDecimal value) {
		for (int i = 0, unit = 0; i < units.length; ++i, ++unit) {
			if (value.compareTo(BD1024) < 0) {
				// The divisor is itself rounded to three digits, so 2048 yields 1.02E+3 rather
				// than 1024, with units[1].
				return new Object[] { BD1024.pow(unit, MC), units[unit] };
			}
			value = value.divide(BD1024, MC);
		}
		return new Object[] { BD1024.pow(units.length - 1, MC), units[units.length - 1] };
	}

}
