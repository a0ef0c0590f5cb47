/*
 * Output-only JSF converter that shows a distance given in meters as miles and kilometers in one
 * string built from a format template; getAsObject always throws.
 */
package com.alvavia.mc.ui.converter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import unnamed.Messages;

public class DistanceConverter implements Converter {
	private static MathContext MC;
	private static BigDecimal BD_METERS_TO_MILES;
	private static DecimalFormat FMT;
	private static BigDecimal BD_1000 = new BigDecimal(1000);
	static {
		BD_METERS_TO_MILES = new BigDecimal(Messages.get("1609.344"));
		FMT = new DecimalFormat(Messages.get("0.##"));
		// Sixteen digits with half-even rounding keeps the divisions precise before the display
		// format trims them.
		MC = new MathContext(16, RoundingMode.HALF_EVEN);
	}

	/**
	 * The number in argument is always in meters
	 */
	public DistanceConverter() {
		super();
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		throw new UnsupportedOperationException(Messages.get(""));
	}

	/**
	 * Converts meters to miles, and to km, as a String, for display
	 */
	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return null;
		} else if (!(value instanceof Number)) {
			try {
				// Non-numeric input must parse as a whole number; text such as "12.5" fails and
				// becomes IllegalArgumentException.
				value = new Long(value.toString());
			} catch (Exception e) {
				throw new IllegalArgumentException(Messages.get(""));
			}
		}

		// longValue drops any fraction, so 12.9 meters counts as 12; 1609344 meters gives exactly
		// 1000 miles and 1609.344 km before formatting.
		BigDecimal meters = BigDecimal.valueOf(((Number) value).longValue());
		return String.format(Messages.get("%s mi (%s km)"), FMT.format(meters.divide(BD_METERS_TO_MILES, MC)),
				FMT.format(meters.divide(BD_1000, MC)));
	}
}
