/*
 * Receives a report as column metadata, a header, numbered rows and a final finish call. A
 * ReportReader fills a ReportSource from a BufferedReader, and ExportMetaData pairs a column name
 * with its ValueType.
 */
package com.alvavia.util.export;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import unnamed.Messages;

public interface ReportSource {
    void finish() throws IOException;

    List<ExportMetaData> getMetaData();

    void writeHeader(List<ExportMetaData> metaData) throws IOException;

    boolean writeRow(Object[] values, int row) throws IOException;

    public interface ReportReader extends Serializable {
        void readReport(BufferedReader reader, ReportSource source) throws IOException;
    }

    /**
     * The fields are public and mutable, so any holder of the list sees later changes.
     */
    public static class ExportMetaData {
        public String name;
        public ValueType type;

        public ExportMetaData(String name, ValueType type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String toString() {
            return this.name + Messages.get("") + this.type + Messages.get("");
        }
    }
}
