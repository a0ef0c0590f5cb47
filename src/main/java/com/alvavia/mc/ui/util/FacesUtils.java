/*
 * Application-scoped set of JSF helpers covering shared date formats and converters, percentage
 * values for bar displays, message helpers, a file-download writer and the client resource path
 * prefix. Most members are static and need no Seam component. getSignalPctBarValue,
 * getPctBarRemainderValue and hasGlobalErrorMessage are instance methods reached through the
 * component. downloadFile and errorStreamingOutput meet in the StreamingOutputExt interface, which
 * supplies the file name, content type and body.
 */
package com.alvavia.mc.ui.util;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;

import javax.faces.application.FacesMessage;
import javax.faces.application.FacesMessage.Severity;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

import org.ajax4jsf.webapp.WebXml;
import org.apache.commons.lang.time.FastDateFormat;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.intercept.BypassInterceptors;
import org.jboss.seam.faces.FacesMessages;

import unnamed.Messages;

@Name("facesUtils")
@Scope(ScopeType.APPLICATION)
@BypassInterceptors
public class FacesUtils {

	private static final FastDateFormat LOCALIZED_DATE_FORMAT = FastDateFormat.getInstance(Messages.get("yyyy-MM-dd HH:mm:ss"));

	private static final FastDateFormat LOCALIZED_DATE_FORMAT_INPUT = FastDateFormat.getInstance(Messages.get("yyyy-MM-dd HH:mm"));

	public final static FastDateFormat NON_LOCALIZED_DATE_FORMAT = FastDateFormat.getInstance(Messages.get("yyyy-MM-dd HH:mm:ss"));

	/**
	 * @return the current date
	 */
	public static final Date currentDate() {
		return new Date();
	}

	/**
	 * @return the pattern of the input date format
	 */
	public static final String getInputDatePattern() {
		return LOCALIZED_DATE_FORMAT_INPUT.getPattern();
	}

	/**
	 * Converter meant for display. Date values are formatted with the given format and other
	 * non-null values use their string form. getAsObject returns the submitted text without
	 * parsing it.
	 */
	public static class FastDateConverter implements Converter {
		private final FastDateFormat dateFormat;

		public FastDateConverter(FastDateFormat format) {
			this.dateFormat = format;
		}

		@Override
		public String getAsString(FacesContext context, UIComponent component, Object value) {
			if (value != null && value instanceof Date)
				return dateFormat.format((Date) value);
			else
				return value == null ? null : value + "";
		}

		@Override
		public Object getAsObject(FacesContext context, UIComponent component, String value) {
			return value;
		}
	}

	/**
	 * Renders any value as its string form, keeps null as null and returns input text unchanged.
	 */
	public static class NullConverter implements Converter {
		@Override
		public String getAsString(FacesContext context, UIComponent component, Object value) {
			return value == null ? null : value + "";
		}

		@Override
		public Object getAsObject(FacesContext context, UIComponent component, String value) {
			return value;
		}
	}

	/**
	 * Adds each rendered value, as a Long, to the set passed in the constructor, which is held by
	 * reference and not copied. It then renders the value like NullConverter.
	 */
	public static class IdConverter extends NullConverter {
		final HashSet<Long> idList;

		public IdConverter(HashSet<Long> ids) {
			this.idList = ids;
		}

		@Override
		public String getAsString(FacesContext context, UIComponent component, Object value) {
			// The value must be a Number. Null or any other type throws here before anything is
			// rendered.
			idList.add(((Number) value).longValue());
			return super.getAsString(context, component, value);
		}
	}

	/**
	 * Maps a signal level, given as a Number or numeric text, to a bar value from 0 to 100. Zero,
	 * null and unparsable input give 0, and -50 or above gives 100. Lower values are clamped at
	 * -90 and scaled linearly over the 40-unit span.
	 */
	public Number getSignalPctBarValue(Object barValue) {
		int val = 0;
		try {
			// Non-numbers are parsed through BigDecimal and truncated to int. A parse failure
			// leaves val at 0.
			val = barValue != null ? (barValue instanceof Number ? ((Number) barValue).intValue() : new BigDecimal(barValue.toString()).intValue()) : 0;
		} catch (Exception e) {
		}
		if (val == 0) {
			return 0;
		} else if (val >= -50) {
			return 100;
		} else {
			val = Math.max(-90, val);
			// For example, -70 gives 100 * 20 / 40 = 50, and -100 is clamped to -90 and gives 0.
			return 100 * (val + 90) / 40;
		}
	}

	/**
	 * Returns 100 minus the given percentage, clamped to 0..100: 30 gives 70 and 130 gives 0. Null
	 * gives 100, and text that does not parse counts as 0, which also gives 100.
	 */
	public Number getPctBarRemainderValue(Object barValue) {
		int val = 100;
		if (barValue != null) {
			try {
				if (!(barValue instanceof Number)) {
					barValue = new BigDecimal(barValue.toString());
				}
			} catch (Exception e) {
				barValue = 0;
			}
			val -= ((Number) barValue).intValue();
			return Math.max(0, Math.min(100, val));
		} else {
			return 100;
		}
	}

	/**
	 * The message is built by FacesMessages.createFacesMessage from the summary, detail and
	 * params, then queued with a null client id, so it is global.
	 */
	public static void addMessage(Severity severity, String summary, String detail, Object... params) {
		FacesMessage msg = FacesMessages.createFacesMessage(severity, summary, detail, params);
		FacesContext.getCurrentInstance().addMessage(null, msg);
	}

	public boolean hasGlobalErrorMessage() {
		Severity s;
		// True only when the highest queued severity is ERROR or above and at least one message
		// has no client id. An error attached only to a component returns false.
		if ((s = FacesContext.getCurrentInstance().getMaximumSeverity()) != null && s.getOrdinal() >= FacesMessage.SEVERITY_ERROR.getOrdinal()) {
			return FacesContext.getCurrentInstance().getMessages(null).hasNext();
		}
		return false;
	}

	public interface StreamingOutputExt extends StreamingOutput {
		public String getFileName();

		public String getContentType();
	}

	/**
	 * Streams the content straight to the servlet response as an attachment with no-cache headers.
	 * responseComplete then tells JSF to skip rendering the view, and returning null keeps an
	 * action on the current view.
	 */
	public static String downloadFile(StreamingOutputExt streamingOutputExt) throws IOException {
		FacesContext fc = FacesContext.getCurrentInstance();
		HttpServletResponse response = (HttpServletResponse) FacesContext.getCurrentInstance().getExternalContext().getResponse();
		response.setHeader(Messages.get("Cache-Control"), Messages.get("no-cache"));
		// Expires is set to time 0, a date already in the past.
		response.setDateHeader(Messages.get("Expires"), 0);
		String contentType = streamingOutputExt.getContentType();
		response.setContentType(contentType);
		// The file name is appended as given, with no quoting.
		response.setHeader(Messages.get("Content-Disposition"), Messages.get("attachment; filename=") + streamingOutputExt.getFileName());
		OutputStream output = response.getOutputStream();
		streamingOutputExt.write(output);
		fc.responseComplete();
		return null;
	}

	public static final String getDatePattern() {
		return LOCALIZED_DATE_FORMAT.getPattern();
	}

	public static final FastDateFormat getLocalizedDateFormat() {
		return LOCALIZED_DATE_FORMAT;
	}

	public static Converter getLocalizedDateConverter() {
		return new FastDateConverter(LOCALIZED_DATE_FORMAT);
	}

	/**
	 * If the system property named by the key is true, resources get no prefix. Otherwise the
	 * Ajax4jsf global resource prefix is joined with the product prefix, which
	 * ResourceBuilderImplUBNT removes again when serving.
	 */
	public static String getClientResourcePrefix() {
		if (Boolean.getBoolean(Messages.get(""))) {
			return "";
		} else {
			return WebXml.getInstance().getGlobalResourcePrefix() + ResourceBuilderImplUBNT.UBNT_RESOURCE_PREFIX;
		}
	}

	public static Object passThrough(Object o) {
		return o;
	}

	/**
	 * Builds a plain-text download with a fixed file name whose body is the message placed between
	 * two fixed strings.
	 */
	public static StreamingOutputExt errorStreamingOutput(String errMsg, final MediaType mediaType) {
		final String message = errMsg;
		return new StreamingOutputExt() {

			@Override
			public String getFileName() {
				return Messages.get("error.txt");
			}

			@Override
			public String getContentType() {
				return Messages.get("text/plain");
			}

			@Override
			public void write(OutputStream output) throws IOException, WebApplicationException {
				String content = Messages.get("") + message + Messages.get("");
				// getBytes encodes with the platform default charset.
				output.write(content.getBytes());
			}
		};
	}
}
