/*
 * Builds the binary request frame: a fixed header followed by the request model's JSON, encoded by
 * the chosen mode and then Base64. setBody must run first. It stores the model, the session bytes
 * and the server time, and it serializes the JSON and computes its digest. getEntity then encodes
 * the body and calls bulidHeader, which reads the encoded length. It joins header and body into
 * one byte array. That array is sent as the whole entity, or as one part of a multipart entity
 * when the model carries upload files.
 */
package org.quatetix.micorprovider.web.encrypt;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.util.ByteArrayBuffer;
import org.quatetix.library.encrypt.AESProvider;
import org.quatetix.library.encrypt.GZipUtils;
import org.quatetix.library.encrypt.MD5Util;
import org.quatetix.library.encrypt.RSAProvider;
import org.quatetix.library.json.JsonUtil;
import org.quatetix.library.log.Log;
import org.quatetix.library.web.HttpRequest;
import org.quatetix.micorprovider.util.PrintUtil;
import org.quatetix.micorprovider.web.Protocol;
import org.quatetix.micorprovider.web.RequestModel;
import org.quatetix.micorprovider.web.RequestTask;

/**
 * 请求数据格式：
 * <p>
 * 协议版本号 ushort(2bytes) | 消息体加密方式 byte(1byte) | 行为号 ushort(2bytes) | 消息体字节长度 intger(4bytes)
 * | session id byte[32](32bytes) | 服务器时间 intger(4bytes) | 消息体MD5 byte[32](32bytes)
 * | 保留字段 byte(23bytes) | 消息体（json格式，按加密方式编码后 Base64）
 */
public class EncryptRequest extends HttpRequest {

    /**
     * Must be called before getEntity, because it fills the body, the digest and the header values
     * that getEntity and bulidHeader read. If the model serializes to null or to an empty string,
     * body and md5Body keep their previous values. An exception during serialization is only
     * printed.
     */
    public void setBody(Context mContext, RequestModel rb, byte[] sessionByte, int serverTime) {
        this.requestBean = rb;
        this.actionId = rb.actionId;
        this.encryptionMode = rb.encryptMode;
        this.sessionId = sessionByte;
        time = serverTime;
        try {
            String bodyJson = JsonUtil.toJson(rb);
            if (bodyJson != null && bodyJson.length() > 0) {
                this.body = bodyJson.getBytes();
                // The digest is taken from the raw JSON, not from the encoded bytes that are sent.
                this.md5Body = md5Body(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public HttpEntity getEntity() {
        HttpEntity entity = null;
        byte[] content = null;

        try {
            // Encoding must come before bulidHeader, because the header's length field is read
            // from encryptionBody. Any exception in this block is only printed and leaves content
            // null, so no frame is added.
            encryptionBody = encodeBody(body);
            Log.LOG_E("", ">>>>原始request数据body（" + this.actionId + "）>>>"
                    + new String(this.body) + "<<<<<");

            byte[] headContent = bulidHeader();
            int length = 0;
            if (headContent != null) {
                length = headContent.length;
            }
            if (encryptionBody != null) {
                length += encryptionBody.length;
            }
            // The buffer is sized to hold exactly the header and the encoded body. For example, a
            // 100-byte header and a 40-byte Base64 body give 140 bytes.
            ByteArrayBuffer buffer = new ByteArrayBuffer(
                    length);
            buffer.append(headContent, 0, headContent.length);
            // 如果BODY为空就不要添加了。
            if (encryptionBody != null) {
                buffer.append(encryptionBody, 0, encryptionBody.length);
            }
            content = buffer.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 添加文件信息。
        if (requestBean.uploadFiles != null && !requestBean.uploadFiles.isEmpty()) {
            // With upload files, the frame becomes one part of the multipart entity under
            // jsonKeyName. Otherwise it is the whole entity, and a null content gives a null
            // entity.
            entity = RequestTask.buildFileEntity(requestBean, null);
            if (content != null) {
                // the frame is binary, so it goes as its bytes and not as text
                ((MultipartEntity) entity).addPart(requestBean.jsonKeyName,
                        new ByteArrayBody(content, null));
            }
        } else if (content != null) {
            entity = new ByteArrayEntity(content);
        }

        return entity;
    }

    /**
     * Fields are written in the order of the class's format comment, big-endian, as
     * DataOutputStream does. With a 32-byte session id and a 32-byte digest, the header is
     * 2+1+2+4+32+4+32+23 = 100 bytes. An IOException is only printed, and whatever was written up
     * to that point is returned.
     */
    private byte[] bulidHeader() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The length field counts the Base64 bytes that are actually sent, not the raw JSON.
            length = encryptionBody == null ? 0 : encryptionBody.length;
            dos.writeShort(protocolVersion);
            dos.writeByte(encryptionMode);
            dos.writeShort(actionId);
            dos.writeInt(length);
            dos.write(sessionId);
            dos.writeInt(time);
            dos.write(md5Body);
            dos.write(reserve);
            dos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return baos.toByteArray();
    }

    /**
     * Applies the transform for the mode, compressing before encrypting in the combined mode, then
     * Base64-encodes with NO_WRAP so no line breaks appear. For NONE and for unmatched modes the
     * bytes are unchanged before Base64. A null body returns null.
     */
    private byte[] encodeBody(byte[] body) throws Exception {
        if (body != null) {
            switch (encryptionMode) {
                case Protocol.ENCRY_MODE_NONE:
                    break;
                case Protocol.ENCRY_MODE_GZIP:
                    body = GZipUtils.compress(body);
                    break;
                case Protocol.ENCRY_MODE_AES:
                    body = AESProvider.encrypt(body, false);
                    break;
                case Protocol.ENCRY_MODE_GZIP_AES:
                    body = GZipUtils.compress(body);
                    body = AESProvider.encrypt(body, false);
                    break;
                case Protocol.ENCRY_MODE_RSA:
                    body = RSAProvider.encrypt(body, false);
                    break;
                default:
                    break;
            }
            body = Base64.encode(body, Base64.NO_WRAP);
        }
        return body;
    }

    /**
     * For text longer than eight characters, only the first four and the last four characters are
     * hashed. For example, a 20-character body hashes just those 8 characters joined together.
     * Text of eight characters or fewer is hashed whole. The result is the bytes of the digest
     * string, so its length sets the width of this header field.
     */
    private byte[] md5Body(byte[] body) throws UnsupportedEncodingException {
        String bodyString = new String(body);
        if (bodyString.length() > 8) {
            String first4 = bodyString.substring(0, 4);
            String last4 = bodyString.substring(bodyString.length() - 4,
                    bodyString.length());
            bodyString = MD5Util.MD5((first4 + last4).getBytes());
        } else {
            bodyString = MD5Util.MD5(bodyString.getBytes());
        }
        return bodyString.getBytes();
    }

    private short protocolVersion = Protocol.PROTOCOL_VERSION;

    public byte encryptionMode;

    public short actionId;

    private int length;

    private int time;

    /**
     * Holds 32 zero bytes until setBody replaces it with the session bytes. Its length decides how
     * many bytes the header gives to this field.
     */
    private byte[] sessionId = new byte[32];

    /**
     * Holds 32 zero bytes, and is written as is if setBody never computes a digest.
     */
    private byte[] md5Body = new byte[32];

    /**
     * Fills the reserved header field with 23 zero bytes.
     */
    private byte[] reserve = new byte[23];

    private byte[] body;

    private byte[] encryptionBody;

    private RequestModel requestBean;

    public void log() {
        PrintUtil.print(this, EncryptRequest.class);
    }

}
