/*
 * Constants shared by the web layer: byte codes for how a request body is compressed or encrypted,
 * the protocol version, app and platform ids, and the transport modes that ServerAPI switches
 * between.
 */
package org.quatetix.micorprovider.web;

public final class Protocol {

    public static final byte ENCRY_MODE_NONE = 0x00;

    public static final byte ENCRY_MODE_GZIP = 0x01;

    public static final byte ENCRY_MODE_AES = 0x02;

    public static final byte ENCRY_MODE_GZIP_AES = 0x03;

    public static final byte ENCRY_MODE_RSA = 0x04;

    /**
     * 协议版本
     */
    public static short PROTOCOL_VERSION = 1;
    /**
     * 应用ID
     */
    public static Integer APPID = 10001;
    /**
     * 平台号
     */
    public final static Integer PLATFORM = 1;

    public enum Mode{
        NORMAL,
        NORMAL_WITHSESSION,
        ENCRYPT
    }
}
