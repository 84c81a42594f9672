/*
 * Gets and caches a server session id for the encrypted protocol, along with the key material that
 * protects the session request. getSessionId returns the cached id or calls requestSessionId up to
 * three times. Each request builds a SessionModel whose device fields are encrypted through
 * AESProvider, and sends the key and IV encrypted through RSAProvider under the current public
 * key. Some server replies switch to a new public key, and others force fresh keys under the
 * default one; both go through generateKeys, which also installs the shared AESProvider key and
 * IV. An offset stored by saveServerTime corrects the time stamp put on each request.
 */
package org.quatetix.micorprovider.web.encrypt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.quatetix.library.encrypt.AESProvider;
import org.quatetix.library.encrypt.RSAProvider;
import org.quatetix.library.encrypt.RandomStringUtil;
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

    private static final String DEFUALT_PUBLIC_KEY = "A7CE54BAA1CD09D4E0DCDF4BB5FA068A00357CB03440917BAAD7B865473288D5F1FBDD22D78368FC9649F9F13C204A3A9BB032977D5B579C1B716F3C8571B203";

    private static final String DEFUALT_SESSION_ID = "00000000000000000000000000000000";

    private static final int MAX_RETRY_TIMES = 3;

    private String mSessionId;

    /**
     * Public key in use. generateKeys replaces it when the server answers INVALID_PUBLIC_KEY and
     * resets it to the default on INVALID_AES.
     */
    private String mPublicKey = DEFUALT_PUBLIC_KEY;

    /**
     * Seconds the server clock runs ahead of the device clock, negative when behind. It stays zero
     * until saveServerTime receives a positive time.
     */
    private int timeInterval;

    /**
     * After generateKeys this holds the RSAProvider-encrypted form of the random key given to
     * AESProvider, not the raw key. It is null between clearSign and the next generateKeys.
     */
    private byte[] mSignKey;

    /**
     * Same as mSignKey, but for the IV.
     */
    private byte[] mSignIV;

    /**
     * Creates the instance on first use under the class lock. The inner null check stops two
     * threads that both passed the outer check from each constructing one.
     */
    static SessionProvider getInstance() {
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

        // Keys must exist before the first session request, because generateRequestSessionModel
        // reads mSignKey and mSignIV.
        generateKeys(DEFUALT_PUBLIC_KEY);
    }

    /**
     * 获取session
     */
    synchronized byte[] getSessionId(Context context) throws SessionException, NetworkDisconnectedExecption {

        // A null or empty cached id counts as none, so clearSession and deprecateSession both
        // force a new request here.
        byte[] sessionId = TextUtils.isEmpty(mSessionId) ? null : mSessionId.getBytes();

        if (sessionId == null) {

            SessionModel nsResponse = null;
            // At most MAX_RETRY_TIMES (3) calls. A null reply, or one without a session id (as
            // after a key reset), moves on to the next try. An exception from requestSessionId
            // leaves the loop and propagates.
            for (int i = 0; i < MAX_RETRY_TIMES; i++) {
                nsResponse = requestSessionId(context);
                if (nsResponse == null || TextUtils.isEmpty(nsResponse.sessionId))
                    continue;
                sessionId = nsResponse.sessionId.getBytes();
                break;
            }
            // All three tries came back without an id.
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

        // Stays null on INVALID_AES, which makes getSessionId try again with the new keys.
        SessionModel sessionModel = null;
        EncryptRequest request = new EncryptRequest();
        try {
            // A fresh random 32-character string goes to setBody as the request's id bytes,
            // together with the time from getServerTime.
            String sessionIdrequest = RandomStringUtil.getRandomString(32, false);
            request.setBody(context, generateRequestSessionModel(context), sessionIdrequest.getBytes(), getServerTime());
            EncryptResponse response = (EncryptResponse)HttpConnectionHelper.getInstance().post(context,
                ServerAPI.getServerUrl(), request, null);
            if (response.code == ResultCode.OK.code) {
                sessionModel = JsonUtil.fromJson(response.getJson(), SessionModel.class);
            } else if (response.code == ResultCode.INVALID_PUBLIC_KEY.code) {
                org.quatetix.library.log.Log.LOG_E(this, ResultCode.INVALID_PUBLIC_KEY.errorMsg);
                sessionModel = JsonUtil.fromJson(response.getJson(), SessionModel.class);
                if (sessionModel != null)
                    generateKeys(sessionModel.publicKey);

            } else if (response.code == ResultCode.INVALID_AES.code) {
                // Drops the current key material and regenerates it under the default public key
                // before the next try.
                org.quatetix.library.log.Log.LOG_E(this, ResultCode.INVALID_AES.errorMsg);
                clearSign();
                generateKeys(DEFUALT_PUBLIC_KEY);
            } else {

                // Any other code ends session retries at once, as a SessionException carrying the
                // server's code.
                Log.w("warn::", " 请求session服务器错误，错误代码：" + response.code + " : " + response.errormsg);
                throw new SessionException(response.code);
            }
        } catch (NetworkDisconnectedExecption e) {
            // Caught before the general catch so that network loss reaches callers as its own
            // exception type, not as REQUEST_EXCEPTION.
            throw new NetworkDisconnectedExecption("Network Disconnected!");
        } catch (SessionException e) {
            // Rethrown unchanged so the last catch does not wrap it into REQUEST_EXCEPTION.
            throw e;
        } catch (Exception e) {

            // Any other failure, such as a null response or a JSON error, becomes a
            // SessionException with REQUEST_EXCEPTION.
            throw new SessionException(ResultCode.REQUEST_EXCEPTION.code, e);
        }
        return sessionModel;
    }

    synchronized void generateKeys(String publicKey) {

        // A null key falls back to the default.
        mPublicKey = publicKey == null ? DEFUALT_PUBLIC_KEY : publicKey;

        // Each call makes a new random 16-character key and IV and installs the raw bytes in
        // AESProvider before the fields are overwritten below.
        mSignKey = RandomStringUtil.getRandomString(16, false).getBytes();
        mSignIV = RandomStringUtil.getRandomString(16, false).getBytes();
        AESProvider.setKey(mSignKey);
        AESProvider.setIV(mSignIV);

        RSAProvider.setPublicKey(mPublicKey);
        try {
            // On failure the exception is only printed, and a field not yet replaced keeps its raw
            // bytes.
            mSignKey = RSAProvider.encrypt(mSignKey);
            mSignIV = RSAProvider.encrypt(mSignIV);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取请求session需要的参数
     */
    private SessionModel generateRequestSessionModel(Context context) throws Exception {
        SessionModel model = new SessionModel();
        model.publicKey = mPublicKey;
        // The encrypted key and IV bytes are turned into strings with the platform default
        // charset.
        model.signKey = new String(mSignKey);
        model.singIv = new String(mSignIV);

        SessionModel.SessionBody bodyModel = new SessionModel.SessionBody();
        bodyModel.mac = MicorApplication.getInstance().getMac(context);
        bodyModel.imei = MicorApplication.getInstance().getIMEI(context);
        bodyModel.imsi = MicorApplication.getInstance().imsi;
        bodyModel.packageName = MicorApplication.getInstance().packageName;
        bodyModel.osVersion = MicorApplication.getInstance().osVersionCode;
        bodyModel.phoneType = MicorApplication.getInstance().phoneType;

        String body = JsonUtil.toJson(bodyModel);

        // Device fields travel as JSON encrypted by AESProvider with the key installed by the last
        // generateKeys.
        model.bodyJson = new String(AESProvider.encrypt(body.getBytes()));

        return model;
    }

    private void clearSign() {

        // Used only on INVALID_AES, right before generateKeys refills both fields.
        mSignKey = null;
        mSignIV = null;
    }

    /**
     * 不赞成使用改session
     */
    synchronized void deprecateSession(Context context, byte[] deprecateTarget) {

        // Clears only when the target matches the cached id, so a caller holding an older id does
        // not discard a session that has already been renewed.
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
            // Example: a server time of 1000 while the device reads 940 seconds gives timeInterval
            // 60.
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
