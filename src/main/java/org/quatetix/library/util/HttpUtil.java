package org.quatetix.library.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * HTTP and HTTPS calls over HttpURLConnection, so the JVM's proxy settings apply.
 */
public class HttpUtil {

    private static final String CHARSET = "UTF-8";

    /**
     * POSTs a URL-encoded form body (k=v&amp;k2=v2) and returns the response body as UTF-8 text.
     */
    public static String doPost(URL url, String body) throws IOException {
        return doPost(url, new StringEntity(body,
                ContentType.create("application/x-www-form-urlencoded", CHARSET)));
    }

    /**
     * POSTs the entity and returns the response body as UTF-8 text. An error status makes
     * getInputStream throw, so it surfaces as an IOException.
     */
    public static String doPost(URL url, HttpEntity entity) throws IOException {
        HttpURLConnection conn = openPost(url, entity);
        try {
            return new String(readAll(conn.getInputStream()), CHARSET);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Sends the entity as a POST and returns the connection, ready for its response.
     */
    public static HttpURLConnection openPost(URL url, HttpEntity entity) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        if (entity.getContentType() != null) {
            conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
        }
        OutputStream out = conn.getOutputStream();
        try {
            entity.writeTo(out);
            out.flush();
        } finally {
            out.close();
        }
        return conn;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }
}
