/*
 * Static entry point for posting requests. It keeps the protocol mode, a default server URL and
 * the RequestTask that does the work. The static block and setProtocolMode register a task
 * together with its matching request and response classes in HttpConnectionHelper, so a mode
 * switch swaps both at once. The task is one shared static, so a mode change affects every later
 * postAsync from any caller.
 */
package org.quatetix.micorprovider.web;

import android.content.Context;

import org.quatetix.library.web.HttpConnectionHelper;
import org.quatetix.micorprovider.web.encrypt.EncryptRequest;
import org.quatetix.micorprovider.web.encrypt.EncryptRequestTask;
import org.quatetix.micorprovider.web.encrypt.EncryptResponse;
import org.quatetix.micorprovider.web.normal.NormalRequest;
import org.quatetix.micorprovider.web.normal.NormalRequestTask;
import org.quatetix.micorprovider.web.normal.NormalResponse;

public class ServerAPI {

    private static Protocol.Mode sMode = Protocol.Mode.NORMAL;
    /**
     * Empty until setServerUrl is called. The postAsync overload without a URL uses whatever this
     * holds at call time.
     */
    private static String sSeverUrl = "";
    private static RequestTask<?> sRequestTask;

    static {
        // Default pairing for NORMAL mode, so requests can be posted without calling
        // setProtocolMode.
        sRequestTask = new NormalRequestTask<>();
        HttpConnectionHelper.getInstance().setClass(NormalRequest.class, NormalResponse.class);
    }

    public static void setProtocolMode(Protocol.Mode mode){
        // Stored before the null check, so null leaves the previous task and classes active while
        // getProtocolMode returns null.
        sMode = mode;
        if (sMode == null) {
            return;
        }
        switch (sMode){
            case NORMAL:
            // NORMAL_WITHSESSION shares the normal task and classes; only sMode records the
            // difference.
            case NORMAL_WITHSESSION:
                sRequestTask = new NormalRequestTask<>();
                HttpConnectionHelper.getInstance().setClass(NormalRequest.class, NormalResponse.class);
                break;
            case ENCRYPT:
                sRequestTask = new EncryptRequestTask<>();
                HttpConnectionHelper.getInstance().setClass(EncryptRequest.class, EncryptResponse.class);
        }
    }

    @SuppressWarnings("unused")
	public static Protocol.Mode getProtocolMode(){
        return sMode;
    }

    public static void setServerUrl(String serverUrl){
        sSeverUrl = serverUrl;
    }

    @SuppressWarnings("unused")
	public static String getServerUrl(){
        return sSeverUrl;
    }

    public static <T> void postAsync(Context ctx, String serverUrl, RequestModel request, OnReceiveListener<T> listener) {
        // A null context drops the request without calling any listener method.
        if(ctx != null){
            sRequestTask.start(ctx, serverUrl, request, listener);
        }
    }
    
    @SuppressWarnings("unused")
	public static <T> void postAsync(Context ctx, RequestModel request, OnReceiveListener<T> listener){
    	postAsync(ctx, sSeverUrl, request, listener);
    }
}
