/*
 * Writes a report to a stream in header, row and footer steps, each given the same list of column
 * names and value types.
 */
package com.alvavia.util.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public interface ExportWriter {
    void writeFooter(List<ReportSource.ExportMetaData> metaData, OutputStream stream) throws IOException;

    void writeHeader(List<ReportSource.ExportMetaData> metaData, OutputStream stream) throws IOException;

    void writeRow(Object[] values, List<ReportSource.ExportMetaData> metaData, OutputStream stream) throws IOException;
}
