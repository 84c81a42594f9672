/*
 * Maps the session exchange for action 1000, which is sent with ENCRY_MODE_NONE. Its JSON fields
 * hold a session id, a public key, a sign key and iv, and a body string. SessionBody holds device
 * and package details under named JSON keys, with platform and appId preset from Protocol.
 */
package org.quatetix.micorprovider.web.encrypt;

import org.quatetix.library.json.JsonColunm;
import org.quatetix.micorprovider.web.Protocol;
import org.quatetix.micorprovider.web.RequestModel;

public class SessionModel extends RequestModel {

    /**
     * The constructor is package-private, so only code in this package can create the model, and
     * it always uses action 1000 without encoding.
     */
    SessionModel() {
        super((short) 1000, Protocol.ENCRY_MODE_NONE);
    }

    @JsonColunm(name = "session_id")
    String sessionId;
    @JsonColunm(name = "public_key")
    String publicKey;
    @JsonColunm(name = "sign_key")
    String signKey;
    @JsonColunm(name = "sign_iv")
    String singIv;
    @JsonColunm(name = "body")
    String bodyJson;

    /**
     * Its JSON key names must match the fields that the server expects.
     */
    static class SessionBody {
        @JsonColunm(name = "osVersion")
        Integer osVersion;
        @JsonColunm(name = "platform")
        Integer platform = Protocol.PLATFORM;
        @JsonColunm(name = "phoneType")
        String phoneType;
        @JsonColunm(name = "imei")
        String imei;
        @JsonColunm(name = "mac")
        String mac;
        @JsonColunm(name = "imsi")
        String imsi;
        @JsonColunm(name = "packageName")
        String packageName;
        @JsonColunm(name = "appId")
        Integer appId = Protocol.APPID;
    }
}
