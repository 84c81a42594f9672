/*
 * Runs an encrypted request as a background task, with up to three attempts. Each attempt in
 * tryRequest gets the session id and lets the callback prepare the model. It then builds and posts
 * an EncryptRequest and passes the EncryptResponse to handleResponse. A single TaskParams object
 * carries the inputs and collects the result code, the parsed entity, the request and the response
 * across attempts. onPostExecute reads it to report cancel, success or error, and then finish, to
 * both the listener and its optional ServerCallback. A retry happens after an IOException, or
 * after a session-expired code once that session has been deprecated.
 */
package org.quatetix.micorprovider.web.encrypt;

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
import org.quatetix.micorprovider.web.RequestModel;
import org.quatetix.micorprovider.web.RequestTask;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.micorprovider.web.ServerCallback;
import org.quatetix.micorprovider.web.SessionException;

public class EncryptRequestTask<T> extends RequestTask<T> {
    /**
     * This is the total number of attempts, including the first one. For example, three
     * IOExceptions in a row mean three posts and a final NET_IO_ERROR.
     */
    private static final int MAX_RETRY_COUNT = 3;

    @Override
    public <T> void start(Context context, String serverUrl, RequestModel bean, OnReceiveListener<T> listener) {
        TaskParams<T> params = new TaskParams<T>(context, serverUrl, bean, listener);

        // The task is keyed by the action id as a string, and its only parameter is the
        // TaskParams.
        execute(String.valueOf(bean.actionId), params);
    }

    @Override
    public Object doInBackground(Object... params) {
        EncryptRequestTask.TaskParams<T> p = (EncryptRequestTask.TaskParams<T>) params[0];

        // The loop stops at the first attempt that returns false. p keeps the result code, request
        // and response of the last attempt.
        for (int i = 0; i < MAX_RETRY_COUNT; i++) {
            boolean isRetry = tryRequest(p);
            if (!isRetry) {
                break;
            }
        }
        return p;
    }

    /**
     * 发送请求
     *
     * @param p 请求参数
     * @return true 重试，false 直接返回致结果
     */
    private boolean tryRequest(TaskParams<T> p) {
        boolean isRetry = false;
        Context mContext = p.context;

        OnReceiveListener<T> mListener = p.listener;
        ServerCallback<T> callback = mListener != null ? mListener.getServerCallback() : null;

        // With no listener, or a cancelled one, nothing is sent and no retry follows. The result
        // code stays at its initial UNKNOW unless an earlier attempt changed it.
        if (mListener == null || mListener.isCancel()) {
            // nothing
        } else {
            try {
                // The session id is fetched on every attempt, so an attempt that follows
                // deprecateSession asks the provider again.
                byte[] sessionByte = SessionProvider.getInstance().getSessionId(
                        mContext);

                RequestModel request = p.requestModel;
                if (callback != null) {
                    try {
                        // A failure in the preparation hook is only logged, and the request is
                        // still sent.
                        callback.onPrepareInBackground(mContext, request);
                    } catch (Exception e) {
                        Log.w("warn s onPrepareInBackground:", "" + e.getMessage());
                    }
                }

                // Each attempt builds a new request and overwrites p.request and p.response.
                p.request = new EncryptRequest();
                p.request.setBody(mContext, request, sessionByte,
                        SessionProvider.getInstance().getServerTime());
                p.response = (EncryptResponse) HttpConnectionHelper.getInstance().post(mContext, p.serverUrl, p.request, null);

                isRetry = handleResponse(mContext, sessionByte, p.response, p);
            } catch (SessionException e) {
                Log.w("warn s excep::", "" + e.getErrorCode());
                p.resultCode = ResultCode.UNKNOWN_SERVER_ERROR;
            } catch (NetworkDisconnectedExecption e) {
                p.resultCode = ResultCode.NET_DISCONNECTED;
            } catch (UnParseableResponseDataException e) {
                p.resultCode = ResultCode.DATA_PARSE_ERROR;
            } catch (IOException e) {
                p.resultCode = ResultCode.NET_IO_ERROR;
                // Only an IOException, or the session-expired code in handleResponse, triggers
                // another attempt. HttpException maps to the same code but does not retry.
                isRetry = true;
            } catch (HttpException e) {
                p.resultCode = ResultCode.NET_IO_ERROR;
            } catch (Exception e) {
                p.resultCode = ResultCode.REQUEST_EXCEPTION;
                e.printStackTrace();
            }
        }
        return isRetry;
    }

    /**
     * 处理响应
     *
     * @return true 会话过期，需要重试
     */
    private boolean handleResponse(Context context, byte[] sessionByte, EncryptResponse response, TaskParams<T> p) {
        boolean isRetry = false;
        // The code is set from the server code before the body is checked, so an empty body still
        // reports that code.
        p.resultCode = ResultCode.getEnum(response.code);
        OnReceiveListener<T> mListener = p.listener;
        ServerCallback<T> callback = mListener != null ? mListener.getServerCallback() : null;

        if (mListener != null) {
            if (mListener.isCancel()) {

            } else {
                String json = response.getJson();

                // A missing body, an empty JSON array or a literal null leaves p.entity unchanged.
                // The session-expired check below still runs.
                if (TextUtils.isEmpty(json) || json.startsWith("[]") || json.toLowerCase().trim().equals("null")) {
                } else {
                    try {
                        p.entity = JsonUtil.fromJson(json, mListener.type);

                        if (callback != null) {
                            try {
                                callback.onResponseInBackground(p.context, p.entity, response);
                            } catch (Exception e) {
                                Log.w("warn s onFinishInBackground:", "" + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse failure overrides the server code and returns without a retry,
                        // so the session-expired check is skipped.
                        p.resultCode = ResultCode.DATA_PARSE_ERROR;

                        return isRetry;
                    }
                }
                // When the session has expired, the used session is deprecated and true is
                // returned. doInBackground then runs another attempt, as long as attempts remain.
                if (response.code == ResultCode.SESSION_EXPREE.code) {
                    isRetry = true;

                    SessionProvider.getInstance().deprecateSession(context, sessionByte);
                    Log.w("warn::", " SESSION_EXPREE：" + response.actionId);
                }
            }
        }
        return isRetry;
    }

    @Override
    public void onPostExecute(Object result, String param) {
        TaskParams<T> p = (TaskParams<T>) result;
        OnReceiveListener<T> mListener = p.listener;
        ServerCallback<T> callback = mListener != null ? mListener.getServerCallback() : null;

        if (mListener != null) {
            if (mListener.isCancel()) {// 已取消
                if (callback != null) {
                    callback.onCancel();
                }
                mListener.onCancel();
            } else {
                EncryptResponse response = p.response;
                EncryptRequest request = p.request;
                // 返回参数
                T t = p.entity;
                int code = p.resultCode.code;

                String errormsg = p.resultCode.errorMsg;
                // When the result is still UNKNOW and a response exists, the response's own code
                // and message are reported. An empty message falls back to UNKNOW's message.
                if (response != null && code == ResultCode.UNKNOW.code) {
                    if (TextUtils.isEmpty(response.errormsg)) {
                        errormsg = ResultCode.UNKNOW.errorMsg;
                    } else {
                        errormsg = response.errormsg;
                    }
                    code = response.code;
                }

                // At each stage the callback runs before the listener. onFinish follows success or
                // error, but a cancelled request only gets onCancel.
                if (code == ResultCode.OK.code) {// 成功

                    if (callback != null) {
                        callback.onSucceed(t, response);
                    }

                    mListener.onSucceed(t);
                } else {
                    if (callback != null) {
                        callback.onError(t, response, code, errormsg);
                    }

                    mListener.onError(t, code, errormsg);
                }

                if (callback != null) {
                    callback.onFinish(t, request, response, code, errormsg);
                }

                mListener.onFinish(t, code, errormsg);
            }
        }
    }

    static class TaskParams<T> {

        /**
         * Starts as UNKNOW, which onPostExecute treats as "take the code from the response".
         */
        private ResultCode resultCode = ResultCode.UNKNOW;

        private String serverUrl;

        private Context context;

        private RequestModel requestModel;

        private OnReceiveListener<T> listener;

        private T entity;

        private EncryptRequest request;

        private EncryptResponse response;

        private TaskParams(Context context, String serverUrl, RequestModel requestModel, OnReceiveListener<T> listener) {
            this.serverUrl = serverUrl;
            this.context = context;
            this.requestModel = requestModel;
            this.listener = listener;
        }
    }

}
