/*
 * Builds time-series exports of a device attribute's archived statistics. DeviceChartModel holds
 * the chosen metric, aggregation level and row limit, seeded from saved JSON preferences, and
 * calls the savePreferences hook after every setter. getExporter() looks up the attribute, gathers
 * each device's records from the device monitor into one table keyed by timestamp, trims it to the
 * newest rows, and returns a stream that writes the table as tab-separated text.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.DeviceDataService;
import com.alvavia.service.device.archive.PingStatsStore;
import com.alvavia.util.export.ReportSource;
import com.alvavia.util.export.TabSeparatedWriter;
import com.alvavia.util.export.ValueType;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

import javax.ws.rs.WebApplicationException;

import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;

/**
 * Charts of a device attribute's archived statistics.
 */
public class DeviceStatsChartAction {

    /**
     * Chart of one attribute's statistics for a list of devices at one archive aggregation level
     * ("minute", "hour", "day", "week"). The exporter streams the series as tab-separated text:
     * a time column and one value column per device.
     */
    public static class DeviceChartModel {
        /**
         * Keys used both when reading the constructor's savedPrefs and when writing
         * savePreferences(JSONObject).
         */
        private static final String SELECTED_METRIC = "selectedMetric";
        private static final String AGGREGATION_SELECTED = "aggregationSelected";
        private static final String DATA_POINTS = "dataPoints";

        private final String id;
        private final List<Device> devices;
        private String selectedMetric;
        /**
         * The default level, used when no saved preference overrides it.
         */
        private String aggregationSelected = "hour";
        /**
         * The maximum number of rows to export. Null means no limit.
         */
        private Long dataPoints;

        public DeviceChartModel(String id, List<Device> devices, JSONObject savedPrefs) {
            this.id = id;
            this.devices = devices;
            // With no saved preferences, the metric and the row limit stay null and the level
            // stays "hour".
            if (savedPrefs != null) {
                selectedMetric = savedPrefs.optString(SELECTED_METRIC, null);
                aggregationSelected = savedPrefs.optString(AGGREGATION_SELECTED, aggregationSelected);
                // The has() check keeps an absent limit as null. optLong would turn it into 0, and
                // a limit of 0 would export no rows.
                if (savedPrefs.has(DATA_POINTS)) {
                    dataPoints = savedPrefs.optLong(DATA_POINTS);
                }
            }
        }

        public String getId() {
            return id;
        }

        public String getSelectedMetric() {
            return selectedMetric;
        }

        public void setSelectedMetric(String attributeName) {
            this.selectedMetric = attributeName;
            savePreferences();
        }

        public String getAggregationSelected() {
            return aggregationSelected;
        }

        public void setAggregationSelected(String period) {
            // A null period keeps the current level, but the preferences are still saved.
            if (period != null) {
                this.aggregationSelected = period;
            }
            savePreferences();
        }

        public Long getDataPoints() {
            return dataPoints;
        }

        public void setDataPoints(Long count) {
            this.dataPoints = count;
            savePreferences();
        }

        /**
         * Called when the chart settings change; subclasses store them.
         */
        public void savePreferences() {
        }

        /**
         * Writes all three settings into the given object for subclasses to persist. A null metric
         * or limit is written as whatever JSONObject.put does with null.
         */
        protected void savePreferences(JSONObject out) throws JSONException {
            out.put(SELECTED_METRIC, selectedMetric);
            out.put(AGGREGATION_SELECTED, aggregationSelected);
            out.put(DATA_POINTS, dataPoints);
        }

        /**
         * Reads the series now (so that an unknown metric or aggregation level fails here) and returns them as a
         * tab-separated stream.
         */
        public FacesUtils.StreamingOutputExt getExporter() {
            DeviceDataService service = ServiceLocator.getDeviceMonitor();
            AttributeDescriptor attribute = null;
            // Finds the attribute by exact name. A null or unknown metric matches nothing and ends
            // in the exception below.
            for (AttributeDescriptor a : service.getAttributes()) {
                if (a.getName().equals(selectedMetric)) {
                    attribute = a;
                    break;
                }
            }
            if (attribute == null) {
                throw new IllegalArgumentException("Unknown attribute: " + selectedMetric);
            }

            final List<ReportSource.ExportMetaData> metaData = new ArrayList<ReportSource.ExportMetaData>();
            metaData.add(new ReportSource.ExportMetaData("time", ValueType.DATE));
            // The sorted map keeps rows in ascending time order and merges the records of all
            // devices that share a timestamp into one row.
            TreeMap<Long, Object[]> series = new TreeMap<Long, Object[]>();
            for (int i = 0; i < devices.size(); i++) {
                Device device = devices.get(i);
                metaData.add(new ReportSource.ExportMetaData(
                        device.getHostname() != null ? device.getHostname() : device.getHwaddr(), ValueType.INTEGER));
                for (PingStatsStore.PingStatsRecord record : service.getPingStats(aggregationSelected, device, attribute)) {
                    Object[] row = series.get(record.timestamp);
                    if (row == null) {
                        // Column 0 is the time and column i+1 belongs to device i. A device with
                        // no record at a timestamp leaves its cell null.
                        row = new Object[devices.size() + 1];
                        row[0] = new Date(record.timestamp);
                        series.put(record.timestamp, row);
                    }
                    row[i + 1] = record.value;
                }
            }
            if (dataPoints != null) {
                // Drops the oldest rows until at most dataPoints remain. For example, 30 rows with
                // a limit of 24 lose their 6 earliest timestamps.
                while (series.size() > dataPoints) {
                    series.remove(series.firstKey());
                }
            }
            // The rows are captured now, so the stream writes this snapshot however late it runs.
            final List<Object[]> rows = new ArrayList<Object[]>(series.values());
            // For example, metric "latency" at level "day" gives "latency-day.tsv".
            final String fileName = attribute.getName() + "-" + aggregationSelected + ".tsv";

            return new FacesUtils.StreamingOutputExt() {

                @Override
                public String getFileName() {
                    return fileName;
                }

                @Override
                public String getContentType() {
                    return "text/tab-separated-values; charset=" + TabSeparatedWriter.CHARSET;
                }

                @Override
                public void write(OutputStream output) throws IOException, WebApplicationException {
                    // Writes the header, then one line per row in time order, then the footer, all
                    // with the same metadata.
                    TabSeparatedWriter writer = new TabSeparatedWriter();
                    writer.writeHeader(metaData, output);
                    for (Object[] row : rows) {
                        writer.writeRow(row, metaData, output);
                    }
                    writer.writeFooter(metaData, output);
                    output.flush();
                }
            };
        }
    }
}
