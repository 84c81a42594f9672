/*
 * Gets and caches the session id the plain protocol needs when its mode requires a session.
 * getSessionId returns the cached id or asks the server up to three times through
 * requestSessionId, which sends the device fields in a plain SessionModel and reads the id from
 * the reply. NormalRequestTask calls deprecateSession on an expired-session reply, so the next
 * call fetches a fresh id. A stored clock offset lets getServerTime return a server-aligned time
 * in seconds.
 */
package org.quatetix.micorprovider.web.normal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.quatetix.library.json.JsonUtil;
import org.quatetix.library.web.HttpConnectionHelper;
import org.quatetix.library.web.exception.NetworkDisconnectedExecption;
import org.quatetix.micorprovider.MicorApplication;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.micorprovider.web.ServerAPI;
import org.quatetix.micorprovider.web.SessionException;

public class SessionProvider {

    /**
     * Single lazily created instance; callers reach it only through getInstance.
     */
    private static SessionProvider sInstance;

    private static final String DEFUALT_SESSION_ID = "00000000000000000000000000000000";

    private static final int MAX_RETRY_TIMES = 3;

    private String mSessionId;

    /**
     * Seconds the server clock runs ahead of the device clock. It stays zero until saveServerTime
     * receives a positive time.
     */
    private int timeInterval;

    static SessionProvider getInstance() {
        // The inner null check under the class lock stops two threads from each constructing an
        // instance.
        if (sInstance == null) {
            synchronized (SessionProvider.class) {
                if (sInstance == null) {
                    sInstance = new SessionProvider();
                }
            }
        }
        return sInstance;
    }

    private SessionProvider() {

    }

    /**
     * 获取session
     */
    synchronized byte[] getSessionId(Context context) throws SessionException, NetworkDisconnectedExecption {

        // A null or empty cached id counts as none, so clearSession and deprecateSession both
        // force a new request.
        byte[] sessionId = TextUtils.isEmpty(mSessionId) ? null : mSessionId.getBytes();

        if (sessionId == null) {

            SessionModel nsResponse = null;
            // At most three calls. A reply with an empty sessionId moves on to the next try, while
            // any exception leaves the loop and propagates.
            for (int i = 0; i < MAX_RETRY_TIMES; i++) {
                nsResponse = requestSessionId(context);
                if (nsResponse == null || TextUtils.isEmpty(nsResponse.sessionId))
                    continue;
                sessionId = nsResponse.sessionId.getBytes();
                break;
            }
            if (sessionId == null) {
                Log.w("warn s session:", "NULL");
                throw new SessionException(ResultCode.UNKNOW.code);
            }
            // Cached until deprecateSession or clearSession clears it.
            mSessionId = new String(sessionId);
        }
        return sessionId;
    }

    /**
     * 重新获取session
     * 
     * @throws SessionException
     */
    private SessionModel requestSessionId(Context context) throws SessionException, NetworkDisconnectedExecption {

        SessionModel sessionModel = null;
        try {
            SessionModel requestModel = generateRequestSessionModel(context);
            // The action field is copied from actionId, just as NormalRequestTask does before
            // sending.
            requestModel.action = (int)requestModel.actionId;
            NormalRequest request = new NormalRequest(requestModel);
            NormalResponse response = (NormalResponse)HttpConnectionHelper.getInstance().post(context,
                ServerAPI.getServerUrl(), request, null);
            // Any non-OK code stops the retries at once as a SessionException with the server's
            // code. NormalRequestTask reports that as UNKNOWN_SERVER_ERROR.
            if (response.code != ResultCode.OK.code) {

                Log.w("warn::", " 请求session服务器错误，错误代码：" + response.code + " : " + response.errormsg);
                throw new SessionException(response.code);
            }

            // The reply data is parsed into the same model type, and getSessionId checks its
            // sessionId.
            sessionModel = JsonUtil.fromJson(response.getJson(), SessionModel.class);

        } catch (NetworkDisconnectedExecption e) {
            // Kept apart from the general catch so that network loss surfaces as its own exception
            // type.
            throw new NetworkDisconnectedExecption("Network Disconnected!");
        } catch (SessionException e) {
            // Rethrown unchanged rather than wrapped into REQUEST_EXCEPTION.
            throw e;
        } catch (Exception e2) {
            e2.printStackTrace();
            // Any other failure, such as a null response or a JSON error, becomes
            // REQUEST_EXCEPTION.
            throw new SessionException(ResultCode.REQUEST_EXCEPTION.code, e2);
        }

        return sessionModel;
    }

    /**
     * 获取请求session需要的参数
     */
    private SessionModel generateRequestSessionModel(Context context) throws Exception {
        SessionModel model = new SessionModel();
        model.mac = MicorApplication.getInstance().getMac(context);
        model.imei = MicorApplication.getInstance().getIMEI(context);
        model.imsi = MicorApplication.getInstance().imsi;
        model.packageName = MicorApplication.getInstance().packageName;
        model.osVersion = MicorApplication.getInstance().osVersionCode;
        model.phoneType = MicorApplication.getInstance().phoneType;
        return model;
    }

    /**
     * 不赞成使用改session
     */
    synchronized void deprecateSession(Context context, byte[] deprecateTarget) {

        // Clears only when the target matches the cached id, so an expired reply for an older id
        // keeps a session that has already been renewed.
        if (TextUtils.equals(mSessionId, new String(deprecateTarget))) {

            mSessionId = null;
        }
    }

    /**
     * 清除sessionid
     */
    synchronized void clearSession() {

        mSessionId = null;
    }

    synchronized void saveServerTime(int serverTime) {

        // Non-positive times are ignored, and the earlier offset is kept.
        if (serverTime > 0) {
            // Example: a server time of 1000 while the device reads 940 seconds stores an offset
            // of 60.
            timeInterval = (int)(serverTime - System.currentTimeMillis() / 1000);
        }
    }

    /**
     * 根据客户端时间校准后的服务器时间
     */
    synchronized int getServerTime() {
        // Device seconds plus the offset. With an offset of 60 and a device time of 2000, this
        // returns 2060.
        return (int)(System.currentTimeMillis() / 1000 + timeInterval);
    }

}
