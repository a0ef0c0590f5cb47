/*
 * Output-only JSF converter showing a per-mille number as a default-locale percentage with at most
 * one decimal; getAsObject always throws.
 */
package com.alvavia.mc.ui.converter;

import java.text.NumberFormat;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import unnamed.Messages;

/**
 * A JSF Converter to format a numeric-per-mille-value as a per cent value.
 */
public class PerMilleConverter implements javax.faces.convert.Converter {

	@Override
	public String getAsString(FacesContext context, UIComponent component, Object value) {
		if (value == null) {
			return null;
		} else if (!(value instanceof Number)) {
			try {
				value = new Short(value.toString());
			} catch (Exception e) {
				throw new IllegalArgumentException(Messages.get(""));
			}
		}

		// shortValue narrows, so 40000 wraps to -25536 and then shows as 0%.
		short s = ((Number) value).shortValue();
		if (s < 0) {
			s = 0;
		}
		// 125 per mille becomes 0.125, shown as 12.5% in an English locale.
		double ratio = ((double) s) / 1000;

		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMaximumFractionDigits(1);

		return nf.format(ratio);
	}

	@Override
	public Object getAsObject(FacesContext context, UIComponent component, String value) {
		throw new UnsupportedOperationException(Messages.get(""));
	}
}
