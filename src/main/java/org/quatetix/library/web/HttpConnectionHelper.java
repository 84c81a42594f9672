package org.quatetix.library.web;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.quatetix.library.util.NetworkUtil;
import org.quatetix.library.web.exception.HttpException;
import org.quatetix.library.web.exception.NetworkDisconnectedExecption;
import org.quatetix.library.web.exception.UnParseableResponseDataException;

/**
 * Posts HttpRequest bodies over HttpURLConnection and wraps the answer in the response class
 * registered with setClass.
 */
public class HttpConnectionHelper {

    private static final HttpConnectionHelper INSTANCE = new HttpConnectionHelper();

    private Class<? extends HttpRequest> mRequestClass;
    private Class<? extends HttpResponse> mResponseClass = HttpResponse.class;

    private HttpConnectionHelper() {
    }

    public static HttpConnectionHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the request class in use and the response class post() instantiates (it needs a
     * no-arg constructor).
     */
    public void setClass(Class<? extends HttpRequest> requestClass,
            Class<? extends HttpResponse> responseClass) {
        mRequestClass = requestClass;
        mResponseClass = responseClass;
    }

    /**
     * POSTs request.getEntity() to url and returns a parsed instance of the registered response
     * class. The last argument is not used; callers pass null.
     *
     * @throws NetworkDisconnectedExecption when no network is connected
     * @throws HttpException when the status is not 200
     * @throws IOException on connection or stream failures
     * @throws UnParseableResponseDataException when the response's parse() rejects the body
     */
    public HttpResponse post(Context context, String url, HttpRequest request, Object extra)
            throws NetworkDisconnectedExecption, HttpException, IOException,
            UnParseableResponseDataException {
        if (!NetworkUtil.isNetworkConnected(context)) {
            throw new NetworkDisconnectedExecption("Network Disconnected!");
        }
        HttpEntity entity = request.getEntity();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            Header contentType = entity.getContentType();
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType.getValue());
            }
            OutputStream out = conn.getOutputStream();
            try {
                entity.writeTo(out);
                out.flush();
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpException("HTTP " + status + " from " + url);
            }
            HttpResponse response = newResponse();
            response.mBytesEntity = readAll(conn.getInputStream());
            response.parse();
            return response;
        } finally {
            conn.disconnect();
        }
    }

    private HttpResponse newResponse() {
        try {
            return mResponseClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + mResponseClass.getName(), e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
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
