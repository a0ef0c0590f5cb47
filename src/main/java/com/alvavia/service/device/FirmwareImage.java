/*
 * Reads a firmware file held in memory. parse takes the version name from the header with
 * readName, then walks a chain of part records starting at byte 268. It sums their uncompressed
 * sizes to choose a flash type. Each record is a 4-byte leader, 16 bytes of name, 12 of date, six
 * 4-byte fields, the payload of the stored size and 8 trailing bytes. isValidHeader only checks
 * the first four bytes and the length.
 */
package com.alvavia.service.device;

import com.alvavia.mc.FirmwareFileInfo;
import com.app.util.NetworkUtils;

import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Arrays;

import org.jboss.seam.log.LogProvider;
import org.jboss.seam.log.Logging;

import unnamed.Messages;

public class FirmwareImage {

    /**
     * Parse the image and return total size for medium identification
     */
    public static FirmwareImage parse(byte[] data) throws ParseException {
        String name = readName(data);
        int offset = 268;

        String imageLeader1 = Messages.get("PART");
        String imageLeader2 = Messages.get("EXEC");
        Charset charset = Charset.forName(Messages.get("US-ASCII"));

        if (data.length < offset + 4) throw new ParseException(Messages.get(""), offset);
        String leader = new String(data, offset, 4, charset);
        offset += 4;
        int totalImageSize = 0;
        // The walk continues while the leader equals either of the two part leaders obtained from
        // Messages; the first other leader ends it.
        while (imageLeader1.equals(leader) || imageLeader2.equals(leader)) {
            // Start of image
            if (data.length - offset < 52) throw new ParseException(Messages.get(""), offset);
            String partName = new String(data, offset, 16, charset);
            offset += 16;
            String partDate = new String(data, offset, 12, charset);
            offset += 12;
            byte[] base = Arrays.copyOfRange(data, offset, offset + 4);
            offset += base.length;
            byte[] exe = Arrays.copyOfRange(data, offset, offset + 4);
            offset += exe.length;
            byte[] entry = Arrays.copyOfRange(data, offset, offset + 4);
            offset += entry.length;
            byte[] checksum = Arrays.copyOfRange(data, offset, offset + 4);
            offset += checksum.length;
            byte[] size = Arrays.copyOfRange(data, offset, offset + 4);
            offset += size.length;
            byte[] uncompressedSize = Arrays.copyOfRange(data, offset, offset + 4);
            offset += uncompressedSize.length;
            log.info(String.format(Messages.get(""), partName, NetworkUtils.bytesToInt(exe), NetworkUtils.bytesToInt(size), NetworkUtils.bytesToInt(uncompressedSize), NetworkUtils.toHexString(entry)));
            // totalImageSize sums the uncompressed sizes, while the payload skipped below is
            // measured by the stored size.
            totalImageSize += NetworkUtils.bytesToInt(uncompressedSize);
            int partSize = NetworkUtils.bytesToInt(size);
            // The 12 extra bytes cover the 8-byte trailer and the next 4-byte leader, so the reads
            // that follow stay inside the array; the long cast keeps the sum from overflowing.
            if (partSize < 0 || (long) offset + partSize + 12 > data.length) throw new ParseException(Messages.get(""), offset);
            offset += partSize;

            // Image end
            offset += 8;
            leader = new String(data, offset, 4, charset);
            offset += 4;
            // Reaching the end of the data right after a leader ends the walk, whatever that
            // leader says.
            if (offset >= data.length) break;
        }
        log.info(Messages.get("") + totalImageSize);

        FirmwareImage image = new FirmwareImage();
        image.version = name;
        image.totalBlocks = totalImageSize;
        // Above 4 MiB (4,194,304 bytes) the image is TYPE_8M, so a total of 5,000,000 gives
        // TYPE_8M and exactly 4,194,304 gives TYPE_4M.
        image.flashType = (4 * 1024 * 1024 < totalImageSize) ? FirmwareFileInfo.FlashType.TYPE_8M : FirmwareFileInfo.FlashType.TYPE_4M;
        return image;
    }

    public static boolean isValidHeader(byte[] data, int length) {
        // Requires more than 268 bytes, the offset where parse starts reading parts, and a buffer
        // at least as long as the given length.
        if (length <= 268 || data == null || data.length < length) return false;
        String leader;
        try {
            leader = new String(data, 0, 4, Charset.forName(Messages.get("US-ASCII")));
        } catch (Exception e) {
            leader = "";
        }
        // The first four bytes must equal one of the two leaders obtained from Messages.
        if (leader.compareTo(Messages.get("UBNT")) != 0 && leader.compareTo(Messages.get("OPEN")) != 0) return false;
        return true;
    }

    private static LogProvider log = Logging.getLogProvider(FirmwareImage.class);

    public String version;
    public FirmwareFileInfo.FlashType flashType;
    public int totalBlocks;

    private FirmwareImage() {

    }

    /**
     * The name starts at byte 4 and ends at the first zero byte, the end of the data or 256 bytes,
     * whichever comes first. It is decoded with the platform default charset, unlike the fields
     * parse decodes with an explicit charset.
     */
    public static String readName(byte[] data) {
        if (data.length < 5) throw new IllegalArgumentException(Messages.get(""));
        int length = 0;
        for (int i = 4; i < data.length && data[i] != 0 && length < 256; i++) length++;
        return new String(data, 4, length);
    }

}
