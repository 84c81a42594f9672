// Part of the backend stand-in: its reader of multipart/form-data uploads.
package backend;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the backend's reading of multipart/form-data uploads: splits a body into its
 * text fields and its file parts (those with a filename).
 */
final class Multipart {

    final Map<String, String> fields = new HashMap<String, String>();
    final Map<String, byte[]> files = new HashMap<String, byte[]>();

    static Multipart parse(byte[] body, String contentType) {
        Multipart result = new Multipart();
        byte[] delimiter = ("--" + param(contentType, "boundary")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            // "--" after the delimiter closes the body.
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            partStart = skipLineEnd(body, partStart);
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int partEnd = next;
            if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
                partEnd -= 2;
            } else if (partEnd >= 1 && body[partEnd - 1] == '\n') {
                partEnd -= 1;
            }
            result.addPart(Arrays.copyOfRange(body, partStart, partEnd));
            start = next;
        }
        return result;
    }

    private void addPart(byte[] part) {
        int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int dataStart = headerEnd + 4;
        if (headerEnd < 0) {
            headerEnd = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            dataStart = headerEnd + 2;
        }
        if (headerEnd < 0) {
            return;
        }
        String name = null;
        String filename = null;
        String charset = "UTF-8";
        for (String line : new String(part, 0, headerEnd, StandardCharsets.UTF_8).split("\r?\n")) {
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.startsWith("content-disposition:")) {
                name = param(line, "name");
                filename = param(line, "filename");
            } else if (lower.startsWith("content-type:") && param(line, "charset") != null) {
                charset = param(line, "charset");
            }
        }
        if (name == null) {
            return;
        }
        byte[] data = Arrays.copyOfRange(part, dataStart, part.length);
        if (filename != null) {
            if (data.length > 0) {
                files.put(name, data);
            }
        } else {
            fields.put(name, new String(data, Charset.forName(charset)));
        }
    }

    /** Value of a {@code key=value} or {@code key="value"} parameter of a header line. */
    private static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] body, int i) {
        if (i < body.length && body[i] == '\r') {
            i++;
        }
        if (i < body.length && body[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
