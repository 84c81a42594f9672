/*
 * Request model for the plain protocol's session request, carrying app and platform ids plus
 * device fields. The same class also parses the reply, whose sessionId field holds the new
 * session.
 */
package org.quatetix.micorprovider.web.normal;

import org.quatetix.library.json.JsonColunm;
import org.quatetix.micorprovider.web.Protocol;
import org.quatetix.micorprovider.web.RequestModel;

public class SessionModel extends RequestModel {

    @JsonColunm(name = "appId")
    Integer appId = Protocol.APPID;

    @JsonColunm(name = "platform")
    Integer platform = Protocol.PLATFORM;
    
    @JsonColunm(name = "sessionId")
    String sessionId;
    

    @JsonColunm(name = "imei")
    String imei;

    @JsonColunm(name = "imsi")
    String imsi;

    @JsonColunm(name = "mac")
    String mac;

    @JsonColunm(name = "osVersion")
    Integer osVersion;

    @JsonColunm(name = "phoneType")
    String phoneType;

    @JsonColunm(name = "packageName")
    String packageName;
      
    /**
     * Every session request gets action id 1000 and Protocol.ENCRY_MODE_NONE.
     */
    SessionModel() {
        //请求session的action默认为1000
        super((short)1000, Protocol.ENCRY_MODE_NONE);
    }
}
