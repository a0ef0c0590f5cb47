/*
 * Formats export values and parses them back with java.text formats fixed at construction. A given
 * locale selects that locale's formats. Without a locale, patterns come from Messages, and because
 * there is no decimal or integer format, floats and integers go through Double, Long and toString.
 * The time zone affects only the display date format. The format objects hold mutable state, so an
 * instance keeps changes made by earlier calls.
 */
package com.alvavia.util.export;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.Messages;

public class ValueFormatter {
    protected Locale locale;
    protected TimeZone timeZone;
    protected NumberFormat moneyFormat;
    protected DateFormat dateFormat;
    protected DateFormat parseDateFormat;
    protected NumberFormat integerFormat;
    protected NumberFormat decimalFormat;
    protected NumberFormat percentFormat;
    protected NumberFormat currencyFormat;

    public ValueFormatter(Locale locale, TimeZone timeZone) {
        this.locale = locale;
        this.timeZone = timeZone;
        // moneyFormat and currencyFormat start out the same, but only currencyFormat ever receives
        // a specific currency, so moneyFormat keeps the locale's default.
        if (this.locale != null) {
            this.moneyFormat = NumberFormat.getCurrencyInstance(locale);
            this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
            this.decimalFormat = NumberFormat.getNumberInstance(locale);
            this.integerFormat = NumberFormat.getIntegerInstance(locale);
            this.percentFormat = NumberFormat.getPercentInstance(locale);
            this.currencyFormat = NumberFormat.getCurrencyInstance(locale);
        } else {
            this.moneyFormat = new DecimalFormat(Messages.get("0.00"));
            this.dateFormat = new SimpleDateFormat(Messages.get("yyyy-MM-dd HH:mm:ss"));
            this.decimalFormat = null;
            this.integerFormat = null;
            this.percentFormat = new DecimalFormat(Messages.get("0.##%"));
            this.currencyFormat = new DecimalFormat(Messages.get("0.00"));
        }
        if (this.timeZone != null) {
            this.dateFormat.setTimeZone(timeZone);
        }
        // Lenient parsing rolls out-of-range fields over instead of failing, so a day of 32 moves
        // into the next month.
        this.dateFormat.setLenient(true);
        // This format gets no time zone, so it reads text in the JVM's default zone, unlike
        // dateFormat.
        this.parseDateFormat = new SimpleDateFormat(Messages.get("yyyy-MM-dd HH:mm:ss"));
    }

    public Object parsePercent(String text) throws ParseException {
        return this.percentFormat.parse(text);
    }

    public Object parseCurrency(String currencyCode, String text) throws ParseException {
        if (currencyCode != null) {
            // The currency stays set on currencyFormat for later calls that pass a code.
            this.currencyFormat.setCurrency(Currency.getInstance(currencyCode));
            return this.currencyFormat.parse(text);
        }
        return this.moneyFormat.parse(text);
    }

    public Object parseFloat(String text) throws ParseException {
        if (this.decimalFormat != null) {
            return this.decimalFormat.parse(text);
        }
        // Without a locale, the text must be a plain Java number. Otherwise it throws
        // NumberFormatException rather than ParseException.
        return new Double(text);
    }

    public Object parseInteger(String text) throws ParseException {
        if (this.integerFormat != null) {
            return this.integerFormat.parse(text);
        }
        return new Long(text);
    }

    public Object parseDate(String text) throws ParseException {
        // Dates are read with the display format, so text that formatDate produced from a Date
        // parses back.
        return this.dateFormat.parse(text);
    }

    public String formatCurrency(String currencyCode, Object val) {
        if (currencyCode != null) {
            this.currencyFormat.setCurrency(Currency.getInstance(currencyCode));
            return this.currencyFormat.format(val);
        }
        return this.moneyFormat.format(val);
    }

    public String formatFloat(Object val) {
        if (this.decimalFormat != null) {
            return this.decimalFormat.format(val);
        }
        return val.toString();
    }

    public String formatString(Object val) {
        if (val instanceof String) {
            return (String) val;
        }
        return val.toString();
    }

    public String formatInteger(Object val) {
        if (this.integerFormat != null) {
            return this.integerFormat.format(val);
        }
        return val.toString();
    }

    public String formatPercent(Object val) {
        return this.percentFormat.format(val);
    }

    public String formatDate(Object val) {
        // Strings pass through unchanged. Other non-Date values are parsed from their toString
        // with parseDateFormat, and if that fails the toString itself is returned, so no
        // ParseException escapes.
        if (val instanceof String) {
            return (String) val;
        }
        if (!(val instanceof Date)) {
            try {
                val = this.parseDateFormat.parse(val.toString());
            } catch (ParseException e) {
                return val.toString();
            }
        }
        return this.dateFormat.format((Date) val);
    }
}
