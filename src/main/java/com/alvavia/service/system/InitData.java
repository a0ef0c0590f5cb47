/*
 * Holds a key fingerprint and two key byte arrays as gzip-compressed Java serialization: write
 * serializes into a GZIP stream, and read decompresses, deserializes and casts the result.
 */
package com.alvavia.service.system;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class InitData implements Serializable {

    private static final long serialVersionUID = 2522291170346837934L;

    public String keyFP;

    public byte[] prvKey;

    public byte[] pubKey;

    public static InitData read(byte[] b) throws Exception {
        InitData id = (InitData) new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(b)))
                .readObject();
        return id;
    }

    public static void write(InitData data, OutputStream out) throws IOException {
        // Closing the ObjectOutputStream finishes the GZIP trailer, and the caller's stream is
        // closed as well.
        try (OutputStream o = out; ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(o))) {
            oos.writeObject(data);
            oos.flush();
        }
    }

}
