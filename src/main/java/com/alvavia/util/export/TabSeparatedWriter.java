/*
 * Writes and reads tab-separated report text in UTF-8: a header line of column names, then one
 * line per row. A ValueFormatter turns each cell into text according to its column's ValueType,
 * and parseRow turns such a line back into typed values. The footer writes nothing. The
 * constructor's locale and time-zone id decide the formats the ValueFormatter uses, and null for
 * either means the formatter's fixed defaults.
 */
package com.alvavia.util.export;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import unnamed.Messages;

public class TabSeparatedWriter implements ExportWriter {
    public static final String CHARSET = "UTF-8";
    protected ValueFormatter formatter;

    public TabSeparatedWriter() {
        this(null, null);
    }

    public TabSeparatedWriter(Locale locale) {
        this(locale, null);
    }

    public TabSeparatedWriter(String tzName) {
        this(null, tzName);
    }

    public TabSeparatedWriter(Locale locale, String tzName) {
        this.formatter = new ValueFormatter(locale, tzName != null ? TimeZone.getTimeZone(tzName) : null);
    }

    private String formatValue(ReportSource.ExportMetaData meta, Object value) throws ParseException {
        if (value == null) {
            return "";
        }
        // Numeric columns may arrive as text, so the string is converted first. For example, "42"
        // in an INTEGER column becomes Long 42, and "0.25" in a PERCENTAGE column becomes Double
        // 0.25. Non-numeric text throws NumberFormatException.
        if ((meta.type == ValueType.CURRENCY || meta.type == ValueType.FLOAT || meta.type == ValueType.PERCENTAGE || meta.type == ValueType.INTEGER) && (value instanceof String)) {
            value = meta.type == ValueType.INTEGER ? (Object) Long.valueOf(value.toString()) : Double.valueOf(value.toString());
        }
        switch (meta.type) {
            case STRING:
                return this.formatter.formatString(value);
            case DATE:
                return this.formatter.formatDate(value);
            case CURRENCY:
                return this.formatter.formatCurrency(null, value);
            case FLOAT:
                return this.formatter.formatFloat(value);
            case PERCENTAGE:
                return this.formatter.formatPercent(value);
            case INTEGER:
                return this.formatter.formatInteger(value);
            default:
                // Types not listed above use toString, with matches of the pattern Messages gives
                // for the tab and line-break key replaced.
                return value.toString().replaceAll(Messages.get("[\\t\\r\\n]"), Messages.get(" "));
        }
    }

    private Object parseValue(ReportSource.ExportMetaData meta, String text) throws ParseException {
        // Blank or whitespace-only cells read back as null, which matches how writeRow leaves a
        // null cell empty.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        switch (meta.type) {
            case STRING:
            default:
                return text.replaceAll(Messages.get("[\\t\\r\\n]"), Messages.get(" "));
            case DATE:
                return this.formatter.parseDate(text);
            case CURRENCY:
                return this.formatter.parseCurrency(null, text);
            case FLOAT:
                return this.formatter.parseFloat(text);
            case INTEGER:
                return this.formatter.parseInteger(text);
            case PERCENTAGE:
                return this.formatter.parsePercent(text);
        }
    }

    @Override
    public void writeHeader(List<ReportSource.ExportMetaData> metaData, OutputStream stream) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < metaData.size(); i++) {
            if (i > 0) {
                sb.append('\t');
            }
            sb.append(metaData.get(i).name);
        }
        sb.append('\n');
        stream.write(sb.toString().getBytes("UTF-8"));
    }

    @Override
    public void writeRow(Object[] values, List<ReportSource.ExportMetaData> metaData, OutputStream stream) throws IOException {
        // Each value needs a column because metaData.get(i) picks its format, so a length mismatch
        // is rejected before anything is written.
        if (values.length != metaData.size()) {
            throw new IllegalArgumentException(Messages.get("") + metaData + Messages.get("") + Arrays.toString(values));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append('\t');
            }
            // A null cell adds nothing and leaves two adjacent tabs, so later cells keep their
            // column positions.
            if (values[i] != null) {
                try {
                    sb.append(formatValue(metaData.get(i), values[i]));
                } catch (ParseException e) {
                    throw new IOException(e);
                }
            }
        }
        sb.append('\n');
        stream.write(sb.toString().getBytes("UTF-8"));
    }

    @Override
    public void writeFooter(List<ReportSource.ExportMetaData> metaData, OutputStream stream) throws IOException {
    }

    public String[] splitLine(String line) throws IOException {
        // split without a limit drops trailing empty strings, unlike parseRow.
        return line.split(Messages.get("\t"));
    }

    public Object[] parseRow(String line, List<ReportSource.ExportMetaData> metaData) throws IOException {
        // The -1 limit keeps trailing empty fields, so a row whose last cells are empty still
        // lines up with metaData.
        String[] values = line.split(Messages.get("\t"), -1);
        Object[] ret = new Object[metaData.size()];
        // Only the cells that both the line and metaData have are parsed. For example, three
        // fields against five columns fill indexes 0 to 2, leave 3 and 4 null, and ignore any
        // extra fields.
        int len = metaData.size() > values.length ? values.length : metaData.size();
        for (int i = 0; i < len; i++) {
            try {
                ret[i] = parseValue(metaData.get(i), values[i]);
            } catch (ParseException e) {
                throw new IOException(e);
            }
        }
        return ret;
    }
}
