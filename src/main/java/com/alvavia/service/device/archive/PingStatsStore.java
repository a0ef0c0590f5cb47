/*
 * Keeps a fixed number of value/timestamp records in a ring buffer on disk, accessed through the
 * DataBuffer interface. The file starts with a 24-byte header of three longs: the creation time,
 * the slot count and the head index of the newest slot. The 16-byte records follow it.
 * appendRecord moves head one slot forward, wrapping at the slot count, and writes there;
 * overwriteRecord replaces the record at the current head. readRecords reads every stored slot and
 * reorders them so the slot after head comes first and head comes last.
 */
package com.alvavia.service.device.archive;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

import unnamed.Messages;

/**
 * A data store capable to store up to #n records inside a rotating file.
 */
public class PingStatsStore {

    private static long HEADER_SIZE = 24; // currentTime | maxSize | head

    /**
     * Always replaced by the constructor; it is used as the slot count only when a new file's
     * header is written, since an existing file keeps the count stored in its header.
     */
    private long intervalMinutes = 24 * 60;

    public PingStatsStore(long intervalMinutes) {
        this.intervalMinutes = intervalMinutes;
    }

    private static long RECORD_SIZE = 16; // record: value | timestamp

    public static class PingStatsRecord {
        public long timestamp;
        public long value;

        @Override
        public String toString() {
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                    .append(Messages.get(""), new Date(timestamp))
                    .append(Messages.get(""), value)
                    .toString();
        }
    }

    public static interface DataBuffer {

        long length() throws IOException;

        void flush() throws IOException;

        void seek(long offset) throws IOException;

        void writeLong(long l) throws IOException;

        int read(byte[] b) throws IOException;

        long readLong() throws IOException;

        void close() throws IOException;
    }

    /**
     * Opens the file read-only or read-write depending on forRead; flush is not supported here and
     * throws UnsupportedOperationException.
     */
    public static class DataBufferRandomAccessFile implements DataBuffer {
        RandomAccessFile file;

        @Override
        public void flush() throws IOException {
            throw new UnsupportedOperationException(Messages.get(""));
        }

        public DataBufferRandomAccessFile(File f, boolean forRead) throws IOException {
            this.file = new RandomAccessFile(f,
                    forRead ? Messages.get("r") : Messages.get("rw"));
        }

        @Override
        public long length() throws IOException {
            return file.length();
        }

        @Override
        public void close() throws IOException {
            file.close();
        }

        @Override
        public long readLong() throws IOException {
            return file.readLong();
        }

        @Override
        public void seek(long offset) throws IOException {
            file.seek(offset);
        }

        @Override
        public void writeLong(long l) throws IOException {
            file.writeLong(l);
        }

        @Override
        public int read(byte[] b) throws IOException {
            return file.read(b);
        }
    }

    public PingStatsRecord[] readRecords(DataBuffer sd) throws IOException {
        // An empty file, or one holding only a header, yields no records.
        if (sd.length() <= HEADER_SIZE) {
            return new PingStatsRecord[0];
        }
        sd.seek(0);
        long currentTime = sd.readLong();
        long maxSize = sd.readLong();
        long head = sd.readLong();

        // The count comes from the file length, not from maxSize, so a file that has not wrapped
        // yet returns only the slots written so far.
        int numRecords = (int) ((sd.length() - HEADER_SIZE) / RECORD_SIZE);
        PingStatsRecord[] result = new PingStatsRecord[numRecords];
// read all records at once
        byte[] buffer = new byte[numRecords * (int) RECORD_SIZE];
        // After the three header reads the position is at byte 24, so the buffer begins with slot
        // 0.
        sd.read(buffer);
        ByteArrayInputStream bs = new ByteArrayInputStream(buffer);
        DataInputStream ds = new DataInputStream(bs);

// reorder records
        for (int i = 0; i < result.length; i++) {
            // Slot head+1 moves to index 0 and slot head to the last index, oldest first. With 4
            // records and head 1, slots 0, 1, 2 and 3 land at 2, 3, 0 and 1. Before wrapping, head
            // is numRecords - 1 and the order is unchanged.
            int toPos = (result.length + i - (int) head - 1) % result.length;
            PingStatsRecord psr = new PingStatsRecord();
            psr.value = ds.readLong();
            psr.timestamp = ds.readLong();
            result[toPos] = psr;
        }

        return result;
    }

    public long getIntervalMinutes() {
        return intervalMinutes;
    }

    private void writeRecord(PingStatsRecord record, DataBuffer sd, boolean append) throws IOException {
        long currentTime;
        long maxSize = this.intervalMinutes;
        long head = 0;

        // For a new file the header is written with head 0 and the record goes to slot 0 whether
        // appending or overwriting, so the first append does not advance head.
        if (sd.length() <= HEADER_SIZE) {
            currentTime = new Date().getTime();
            sd.writeLong(currentTime);
            sd.writeLong(maxSize); // intervalMinutes slots
            sd.writeLong(head); // reset header pointer
        } else {
            sd.seek(0);
            currentTime = sd.readLong();
            maxSize = sd.readLong();
            head = sd.readLong();
            if (append) {
                // Only head is rewritten, at offset 16. With 1440 slots and head 1439 the next
                // append wraps to slot 0 at byte 24, replacing the oldest record.
                head = (head + 1) % maxSize; // increase slot head
                sd.seek(16);
                sd.writeLong(head);
            }
        }
        // Slot head starts at 24 + 16 * head, so head 2 is at byte 56; value comes before
        // timestamp, matching the read order in readRecords.
        sd.seek(HEADER_SIZE + RECORD_SIZE * head);
        sd.writeLong(record.value);
        sd.writeLong(record.timestamp);
    }

    public void appendRecord(PingStatsRecord record, DataBuffer sd) throws IOException {
        writeRecord(record, sd, true);
    }

    /**
     * Rewrites the newest slot in place, leaving head unchanged.
     */
    public void overwriteRecord(PingStatsRecord record, DataBuffer sd) throws IOException {
        writeRecord(record, sd, false);
    }

}
