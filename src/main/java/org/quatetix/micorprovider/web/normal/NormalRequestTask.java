/*
 * Sends one RequestModel to the server in the background for the plain protocol and reports the
 * outcome to an OnReceiveListener and its optional ServerCallback. start packs the inputs into a
 * TaskParams, the state shared by every step. doInBackground calls tryRequest up to three times.
 * Each attempt fetches a session id when the protocol mode needs one, posts a NormalRequest, and
 * lets handleResponse fill in the entity and result code. Only an IOException or an
 * expired-session reply asks for another attempt. onPostExecute then reads the final TaskParams
 * and reports cancel, or success or error followed by finish.
 */
package org.quatetix.micorprovider.web.normal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.quatetix.library.json.JsonUtil;
import org.quatetix.library.web.HttpConnectionHelper;
import org.quatetix.library.web.exception.HttpException;
import org.quatetix.library.web.exception.NetworkDisconnectedExecption;
import org.quatetix.library.web.exception.UnParseableResponseDataException;
import org.quatetix.micorprovider.web.OnReceiveListener;
import org.quatetix.micorprovider.web.Protocol;
import org.quatetix.micorprovider.web.RequestModel;
import org.quatetix.micorprovider.web.RequestTask;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.micorprovider.web.ServerAPI;
import org.quatetix.micorprovider.web.ServerCallback;
import org.quatetix.micorprovider.web.SessionException;

public class NormalRequestTask<T> extends RequestTask<T> {

    /**
     * Counts every attempt, including the first.
     */
    private static final int MAX_RETRY_COUNT = 3;// 最大重试次数

    @Override
    public <T> void start(Context context, String url, RequestModel requestBean, OnReceiveListener<T> listener) {
        TaskParams<T> params = new TaskParams<T>(context, url, requestBean, listener);
        // The action id, as text, serves as the task id passed to execute.
        execute(String.valueOf(requestBean.actionId), params);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object doInBackground(Object... params) {

        TaskParams<T> _params = (TaskParams<T>)params[0];

        boolean isRetry = false;
        // Stops at the first attempt that does not ask for a retry. After the third attempt,
        // whatever it left in params is what gets reported.
        for (int i = 0; i < MAX_RETRY_COUNT; i++) {
            // session失效或IO异常时重试
            isRetry = tryRequest(_params);
            if (!isRetry)
                break;
        }
        // onPostExecute casts its obj argument back to this TaskParams.
        return _params;
    }

    @SuppressWarnings("unchecked")
    private boolean tryRequest(TaskParams<T> params) {

        boolean shouldRetry = false;

        Context context = params.context;
        OnReceiveListener<T> listener = params.listener;
        // A missing or cancelled listener ends the attempt without sending anything and without a
        // retry. resultCode keeps its prior value.
        if (listener == null || listener.isCancel())
            return shouldRetry;
        ServerCallback<T> callback = listener.getServerCallback();
        try {

            byte[] sessionId = null;
            RequestModel request = params.requestModel;
            // The action field is refreshed from actionId on every attempt.
            request.action = (int)request.actionId;
            if (ServerAPI.getProtocolMode() == Protocol.Mode.NORMAL_WITHSESSION) {
                // This call may itself request a new session. Its SessionException or network
                // error falls to the catches below and ends retrying.
                sessionId = SessionProvider.getInstance().getSessionId(context);
                request.sessionId = new String(sessionId);
            }
            // onPrepareInBackground
            if (callback != null) {
                try {
                    // The callback may change the request before it is sent. Its exceptions are
                    // only logged, so the request still goes out.
                    callback.onPrepareInBackground(context, request);
                } catch (Exception e) {
                    Log.w("warn s onPrepareInBackground:", "" + e.getMessage());
                }
            }

            // Rebuilt on every attempt, so getEntity serializes any changes made above.
            params.request = new NormalRequest(request);
            params.response = (NormalResponse)HttpConnectionHelper.getInstance().post(context, params.serverUrl,
                params.request, null);
            // For a completed exchange, only handleResponse can ask for a retry.
            shouldRetry = handleResponse(context, sessionId, params);
        } catch (SessionException e1) {
            Log.w("warn s excep::", e1.getErrorCode() + "");
            // A failed session lookup is reported as UNKNOWN_SERVER_ERROR and is not retried.
            params.resultCode = ResultCode.UNKNOWN_SERVER_ERROR;
        } catch (NetworkDisconnectedExecption e2) {
            params.resultCode = ResultCode.NET_DISCONNECTED;
        } catch (UnParseableResponseDataException e3) {
            params.resultCode = ResultCode.DATA_PARSE_ERROR;
        } catch (IOException e4) {
            params.resultCode = ResultCode.NET_IO_ERROR;
            // IOException is the only exception that leads to another attempt.
            shouldRetry = true;
        } catch (HttpException e5) {
            // Reported with the same code as an IOException, but without a retry.
            params.resultCode = ResultCode.NET_IO_ERROR;
        } catch (Exception e6) {
            params.resultCode = ResultCode.REQUEST_EXCEPTION;
            e6.printStackTrace();
        }
        return shouldRetry;
    }

    @SuppressWarnings("unchecked")
    private boolean handleResponse(Context context, byte[] sessionId, TaskParams<T> params) {
        boolean shouldRetry = false;

        // Starts from the server's code. A parse failure below overrides it with DATA_PARSE_ERROR.
        params.resultCode = ResultCode.getEnum(params.response.code);
        OnReceiveListener<T> listener = params.listener;
        if (listener == null || listener.isCancel())
            return shouldRetry;
        ServerCallback<T> callback = listener.getServerCallback();

        // 数据解析
        String json = params.response.getJson();

        // Parsing is skipped for empty data, data starting with "[]", or the word null in any
        // letter case with surrounding spaces. In those cases entity stays null and the server's
        // code stands.
        if (!TextUtils.isEmpty(json) && !json.startsWith("[]") && !json.toLowerCase().trim().equals("null")) {
            try {

                // listener.type gives the class the data is parsed into.
                params.entity = JsonUtil.fromJson(json, listener.type);

                // onResponseInBackground
                if (callback != null) {
                    try {
                        callback.onResponseInBackground(params.context, params.entity, params.response);
                    } catch (Exception e) {

                        Log.w("warn s onFinishInBackground:", "" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                // Only a fromJson failure reaches here, since callback errors are caught inside.
                // The session check below is then skipped.
                e.printStackTrace();
                params.resultCode = ResultCode.DATA_PARSE_ERROR;
                return shouldRetry;
            }
        }

        /**
         * 判断session是否失效，若失效，清除并重试
         */
        if (ServerAPI.getProtocolMode() == Protocol.Mode.NORMAL_WITHSESSION) {
            // An expired session drops the id used for this attempt, so the next getSessionId
            // fetches a new one, and the attempt is retried.
            if (params.response.code == ResultCode.SESSION_EXPREE.code) {
                shouldRetry = true;
                // deprecateSession compares against the id actually sent, so a session already
                // renewed by another request survives.
                SessionProvider.getInstance().deprecateSession(context, sessionId);

                Log.w("warn::", " SESSION_EXPREE：" + params.requestModel.actionId);
            }
        }

        return shouldRetry;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onPostExecute(Object obj, String taskid) {

        TaskParams<T> params = (TaskParams<T>)obj;
        OnReceiveListener<T> listener = params.listener;
        if (listener == null) {
            return;
        }
        ServerCallback<T> callback = listener.getServerCallback();

        // On cancel the callback is told first, then the listener, and no finish is reported.
        if (listener.isCancel()) {
            if (callback != null)
                callback.onCancel();
            listener.onCancel();
            return;
        }

        NormalResponse response = params.response;
        NormalRequest request = params.request;
        T entity = params.entity;

        int code = params.resultCode.code;
        String errormsg = params.resultCode.errorMsg;

        // When no more specific code was set but a response arrived, the server's own code and
        // message are reported, with UNKNOW's text used if the message is empty. Example: a reply
        // with code 5 that getEnum mapped to UNKNOW is reported as 5 with the server's message.
        if (response != null && code == ResultCode.UNKNOW.code) {
            errormsg = TextUtils.isEmpty(response.errormsg) ? ResultCode.UNKNOW.errorMsg : response.errormsg;
            code = response.code;
        }

        // In every branch the callback is notified before the listener.
        if (code == ResultCode.OK.code) {
            // onSucceed
            if (callback != null) {
                callback.onSucceed(entity, response);
            }
            listener.onSucceed(entity);

        } else {
            if (callback != null) {
                callback.onError(entity, response, code, errormsg);
            }
            listener.onError(entity, code, errormsg);
        }
        // onFinish
        if (callback != null) {
            callback.onFinish(entity, request, response, code, errormsg);
        }
        listener.onFinish(entity, code, errormsg);
    }

    /**
     * Carries the inputs, and the results of the latest attempt, from the background thread to
     * onPostExecute. A later attempt overwrites whatever fields it reaches.
     */
    static class TaskParams<T> {

        private Context context;

        private String serverUrl;

        private RequestModel requestModel;

        private NormalRequest request;

        private NormalResponse response;

        private T entity;

        private OnReceiveListener<T> listener;

        /**
         * Stays UNKNOW until an attempt sets it. onPostExecute reads UNKNOW together with a
         * response as "use the server's own code".
         */
        private ResultCode resultCode = ResultCode.UNKNOW;

        private TaskParams(Context context, String url, RequestModel requestBean, OnReceiveListener<T> listener) {

            this.context = context;
            this.serverUrl = url;
            this.requestModel = requestBean;
            this.listener = listener;
        }
    }
}
