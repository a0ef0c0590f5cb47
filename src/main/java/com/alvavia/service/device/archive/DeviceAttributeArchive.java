/*
 * Keeps per-level statistics archives. record() turns each numeric attribute value into a running
 * sum and count held in memory, one bucket per level, device and attribute, aligned to the level's
 * interval. When a value falls into a new interval, the previous bucket is written first. commit()
 * writes every changed bucket, appending a bucket's first record and overwriting it on later
 * writes. record, commit and setBufferSizes are synchronized on the archive, and readRecords takes
 * the same lock, so reads and writes of archive files do not interleave.
 */
package com.alvavia.service.device.archive;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceAttribute;
import com.alvavia.mc.device.DeviceAttributeValue;
import com.alvavia.service.device.archive.PingStatsStore.DataBufferRandomAccessFile;
import com.alvavia.service.device.archive.PingStatsStore.PingStatsRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

/**
 * The statistics archive: numeric attribute values averaged per minute, hour, day and week, kept in one rotating
 * {@link PingStatsStore} file per level, device and attribute ({@code <dataDir>/archive/<level>/<hwaddr>_<attribute>.dat}).
 * Values are aggregated in memory and written by {@link #commit()}.
 */
public class DeviceAttributeArchive {

    private static LogProvider log = Logging.getLogProvider(DeviceAttributeArchive.class);

    private final File directory;

    /**
     * The order is fixed: minute, hour, day, week. record() and commit() visit the levels in this
     * order.
     */
    private final List<AggregationLevel> levels = new ArrayList<AggregationLevel>();

    public DeviceAttributeArchive(File dataDir) {
        this.directory = new File(dataDir, "archive");
        // 60 one-minute records cover an hour, 24 hourly records cover a day, 31 daily records a
        // month-long span and 4 weekly records four weeks. setBufferSizes can change these counts.
        levels.add(new AggregationLevel("minute", 60L * 1000, 60));
        levels.add(new AggregationLevel("hour", 60L * 60 * 1000, 24));
        levels.add(new AggregationLevel("day", 24L * 60 * 60 * 1000, 31));
        levels.add(new AggregationLevel("week", 7L * 24 * 60 * 60 * 1000, 4));
    }

    /**
     * One aggregation level: values are averaged over buckets of {@link #getInterval()} ms, and the newest
     * {@link #getMaxRecords()} buckets are kept.
     */
    public class AggregationLevel {
        private final String name;
        private final long interval;
        private PingStatsStore store;
        /**
         * One open bucket per device and attribute, keyed by hardware address and attribute name.
         */
        private final Map<String, Bucket> buckets = new HashMap<String, Bucket>();

        AggregationLevel(String name, long interval, int maxRecords) {
            this.name = name;
            this.interval = interval;
            // Not final: setBufferSizes replaces it under the archive lock.
            this.store = new PingStatsStore(maxRecords);
        }

        public String getName() {
            return name;
        }

        public long getInterval() {
            return interval;
        }

        /**
         * Read from the current store, so the result follows setBufferSizes.
         */
        public int getMaxRecords() {
            return (int) store.getIntervalMinutes();
        }

        public PingStatsRecord[] readRecords(Device device, DeviceAttribute attribute) throws IOException {
            File file = getFile(device.getHwaddr(), attribute.getName());
            // Takes the archive's own lock, the one its synchronized methods hold, so a read never
            // overlaps a write.
            synchronized (DeviceAttributeArchive.this) {
                if (!file.exists()) {
                    return new PingStatsRecord[0];
                }
                DataBufferRandomAccessFile buffer = new DataBufferRandomAccessFile(file, true);
                try {
                    return store.readRecords(buffer);
                } finally {
                    buffer.close();
                }
            }
        }

        private File getFile(String hwaddr, String attributeName) {
            // Sanitized the same way for reading and writing, so both resolve to the same file.
            return new File(new File(directory, name), (hwaddr + "_" + attributeName).replaceAll("[^A-Za-z0-9._-]", "_")
                    + ".dat");
        }

        private void record(String hwaddr, String attributeName, long time, long value) throws IOException {
            // The newline separator keeps keys distinct, for example "ab"+"c" versus "a"+"bc".
            String key = hwaddr + "\n" + attributeName;
            // Floors to the start of the interval. For example, a time of 125000 ms at the minute
            // level gives a start of 120000.
            long start = time - time % interval;
            Bucket bucket = buckets.get(key);
            // A value for a new interval first writes out the old bucket, then starts a fresh one.
            if (bucket != null && bucket.start != start) {
                write(bucket);
                bucket = null;
            }
            if (bucket == null) {
                bucket = new Bucket(hwaddr, attributeName, start);
                buckets.put(key, bucket);
            }
            bucket.sum += value;
            bucket.count++;
            bucket.dirty = true;
        }

        private void write(Bucket bucket) throws IOException {
            // Unchanged buckets are not rewritten, so repeated commits cost nothing until new
            // values arrive.
            if (!bucket.dirty) {
                return;
            }
            File file = getFile(bucket.hwaddr, bucket.attributeName);
            file.getParentFile().mkdirs();
            PingStatsRecord record = new PingStatsRecord();
            record.timestamp = bucket.start;
            // Integer average: a sum of 10 over 3 values stores 3.
            record.value = bucket.sum / bucket.count;
            DataBufferRandomAccessFile buffer = new DataBufferRandomAccessFile(file, false);
            try {
                // A bucket's first write appends a record. Later writes of the same bucket, after
                // more values, use overwriteRecord rather than appending a second record for that
                // start.
                if (bucket.written) {
                    store.overwriteRecord(record, buffer);
                } else {
                    store.appendRecord(record, buffer);
                }
            } finally {
                buffer.close();
            }
            bucket.written = true;
            bucket.dirty = false;
        }

        private void commit() throws IOException {
            for (Bucket bucket : buckets.values()) {
                write(bucket);
            }
        }
    }

    /**
     * Running aggregate for one interval. dirty marks unwritten changes, and written marks that a
     * record has already been stored.
     */
    private static class Bucket {
        final String hwaddr;
        final String attributeName;
        final long start;
        long sum;
        long count;
        boolean dirty;
        boolean written;

        Bucket(String hwaddr, String attributeName, long start) {
            this.hwaddr = hwaddr;
            this.attributeName = attributeName;
            this.start = start;
        }
    }

    public List<AggregationLevel> getLevels() {
        return levels;
    }

    /**
     * Adds a numeric value to the current bucket of every level.
     */
    public synchronized void record(DeviceAttributeValue value) {
        // Values lacking a number, a device or an attribute are ignored.
        if (value.getNumValue() == null || value.getDevice() == null || value.getAttribute() == null) {
            return;
        }
        // Falls back to the current time when the value has no creation date.
        long time = value.getCreatedDate() != null ? value.getCreatedDate().getTime() : System.currentTimeMillis();
        for (AggregationLevel level : levels) {
            try {
                // longValue drops any fraction before summing.
                level.record(value.getDevice().getHwaddr(), value.getAttribute().getName(), time,
                        value.getNumValue().longValue());
            } catch (IOException e) {
                // A failing level is logged and the remaining levels still get the value.
                log.error("", e);
            }
        }
    }

    /**
     * Writes the buffered aggregates to disk.
     */
    public synchronized void commit() {
        // Each level commits separately, so one failing level does not stop the others.
        for (AggregationLevel level : levels) {
            try {
                level.commit();
            } catch (IOException e) {
                log.error("", e);
            }
        }
    }

    /**
     * Sets the number of records kept per level (by level name); applies to archive files created afterwards.
     */
    public synchronized void setBufferSizes(Map<String, Integer> sizes) {
        // Levels missing from the map, or given a size of zero or less, keep their current store.
        for (AggregationLevel level : levels) {
            Integer size = sizes.get(level.getName());
            if (size != null && size.intValue() > 0) {
                level.store = new PingStatsStore(size.intValue());
            }
        }
    }
}
