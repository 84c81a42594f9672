package org.quatetix.library.web;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.quatetix.library.util.HttpUtil;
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

    private Class<? extends HttpResponse> mResponseClass = HttpResponse.class;

    private HttpConnectionHelper() {
    }

    public static HttpConnectionHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the response class post() instantiates (it needs a no-arg constructor); requests
     * are handed to post() ready-made.
     */
    public void setClass(Class<? extends HttpRequest> requestClass,
            Class<? extends HttpResponse> responseClass) {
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
        HttpURLConnection conn = HttpUtil.openPost(new URL(url), request.getEntity());
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpException("HTTP " + status + " from " + url);
            }
            HttpResponse response = newResponse();
            response.mBytesEntity = HttpUtil.readAll(conn.getInputStream());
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
}
