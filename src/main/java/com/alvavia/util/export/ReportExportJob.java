/*
 * Adapts an ExportWriter to ReportSource by forwarding finish, writeHeader and writeRow to the
 * writer's footer, header and row methods on the held stream.
 */
package com.alvavia.util.export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import unnamed.Messages;

public class ReportExportJob implements ReportSource {
    final OutputStream stream;
    final ExportWriter writer;
    final List<ReportSource.ExportMetaData> metaData;

    public ReportExportJob(ExportWriter writer, OutputStream stream, List<ReportSource.ExportMetaData> metaData) {
        this.writer = writer;
        this.stream = stream;
        this.metaData = metaData;
    }

    @Override
    public List<ReportSource.ExportMetaData> getMetaData() {
        return this.metaData;
    }

    @Override
    public void finish() throws IOException {
        this.writer.writeFooter(this.metaData, this.stream);
    }

    @Override
    public void writeHeader(List<ReportSource.ExportMetaData> metaData) throws IOException {
        this.writer.writeHeader(metaData, this.stream);
    }

    @Override
    public boolean writeRow(Object[] values, int row) throws IOException {
        // An IOException comes out wrapped in RuntimeException, so callers see either true or an
        // exception, never false.
        try {
            this.writer.writeRow(values, this.metaData, this.stream);
            return true;
        } catch (IOException ex) {
            throw new RuntimeException(Messages.get(""), ex);
        }
    }
}
