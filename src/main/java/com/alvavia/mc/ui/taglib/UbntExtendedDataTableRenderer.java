/*
 * Renders a RichFaces extended data table exactly as the parent renderer does, but hands it a
 * wrapping response writer that substitutes a different value when one particular attribute name
 * and value pair is written. All other output passes unchanged to the original writer.
 */
package com.alvavia.mc.ui.taglib;

import java.io.IOException;

import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.faces.context.ResponseWriterWrapper;

import org.ajax4jsf.renderkit.ComponentVariables;
import org.richfaces.component.UIExtendedDataTable;
import org.richfaces.renderkit.html.ExtendedDataTableRenderer;

import unnamed.Messages;

public class UbntExtendedDataTableRenderer extends ExtendedDataTableRenderer {
	
	@Override
	public void doEncodeBegin(final ResponseWriter writer, FacesContext context, UIExtendedDataTable uiComponent, ComponentVariables variables) throws IOException {
		// The anonymous wrapper delegates every call to the given writer and overrides only
		// writeAttribute.
		ResponseWriter w = new ResponseWriterWrapper() {
			@Override
			protected ResponseWriter getWrapped() {
				return writer;
			}

			@Override
			public void writeAttribute(String name, Object value, String property) throws IOException {
				// replaces the value of one specific attribute when it is written
				if (Messages.get("").equals(name) && Messages.get("").equals(value)) {
					value = Messages.get("");
				}
				super.writeAttribute(name, value, property);
			}
		};
		// Only output the parent writes through w during the begin phase gets the substitution.
		super.doEncodeBegin(w, context, uiComponent, variables);
	}
}
