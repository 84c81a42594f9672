/*
 * Wraps java.util.zip streams to turn a whole byte array into GZIP bytes and back, building each
 * result in memory.
 */
package org.quatetix.library.encrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of byte arrays.
 */
public class GZipUtils {

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(data);
        } finally {
            // Closing the GZIP stream writes its trailer, so toByteArray runs only after the
            // finally block to get the complete data.
            gzip.close();
        }
        return out.toByteArray();
    }

    public static byte[] uncompress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Input that does not start with a valid GZIP header fails here with an IOException before
        // any byte is read.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            gzip.close();
        }
        return out.toByteArray();
    }
}
