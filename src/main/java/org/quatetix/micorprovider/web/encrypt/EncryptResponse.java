/*
 * Parses the binary response frame. parseHeader reads the action id, the body length and the
 * server time, plus a 39-byte reserved field; it stores the encryption mode and passes the server
 * time to SessionProvider. The remaining bytes are taken as a Base64 body. decodeBody turns them
 * into JSON according to the mode from the header, and toJson pulls out code, errormsg and the raw
 * data string that getJson returns. Any failure sets code to DATA_PARSE_ERROR and throws
 * UnParseableResponseDataException.
 */
package org.quatetix.micorprovider.web.encrypt;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.quatetix.library.encrypt.AESProvider;
import org.quatetix.library.encrypt.GZipUtils;
import org.quatetix.library.web.HttpResponse;
import org.quatetix.library.web.exception.UnParseableResponseDataException;
import org.quatetix.micorprovider.util.PrintUtil;
import org.quatetix.micorprovider.web.Protocol;
import org.quatetix.micorprovider.web.ResultCode;
import org.json.JSONObject;

public class EncryptResponse extends HttpResponse {

    @Override
    public void parse() throws UnParseableResponseDataException {
        DataInputStream dis = null;
        // A null or empty byte array is not parsed, so code stays 0 and getJson returns null.
        if (mBytesEntity != null && mBytesEntity.length > 0) {
            try {
                dis = new DataInputStream(new ByteArrayInputStream(mBytesEntity));

                // header
                parseHeader(dis);
                // body
                byte[] bodyBytes = new byte[dis.available()];
                int readCount = dis.read(bodyBytes);
                // A frame with no body bytes skips JSON parsing, so code and errormsg keep their
                // defaults.
                if (readCount > 0) {
                    String json = decodeBody(bodyBytes);
                    toJson(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Log", "anyu parse error");
                code = ResultCode.DATA_PARSE_ERROR.code;
                throw (new UnParseableResponseDataException(e.getMessage()));
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }//end finally

            log();
        }
    }

    private void toJson(String json) throws UnParseableResponseDataException {
        try {
            JSONObject jobj = new JSONObject(json);
            // A missing code gives 0, and a missing errormsg gives an empty string.
            code = jobj.optInt("code");
            errormsg = jobj.optString("errormsg");
            // data因为是不确定的。所以直接通过试试法。
            dataString = jobj.optString("data", null);
        } catch (Exception e) {
            e.printStackTrace();

            throw new UnParseableResponseDataException(e.getMessage());
        }
    }

    private String decodeBody(byte[] bodyBytes) throws Exception {
        byte[] jsonData = Base64.decode(bodyBytes, Base64.NO_WRAP);
        // The combined mode decrypts before it uncompresses, which is the reverse of the request
        // side. Modes without a case here are returned only Base64-decoded.
        switch (encryptionMode) {
            case Protocol.ENCRY_MODE_NONE:
                break;
            case Protocol.ENCRY_MODE_GZIP:
                jsonData = GZipUtils.uncompress(jsonData);
                break;
            case Protocol.ENCRY_MODE_AES:
                jsonData = AESProvider.decrypt(jsonData, false);
                break;
            case Protocol.ENCRY_MODE_GZIP_AES:
                jsonData = AESProvider.decrypt(jsonData, false);
                jsonData = GZipUtils.uncompress(jsonData);
                break;
            default:
                break;
        }
        return new String(jsonData);
    }

    private void parseHeader(DataInputStream dis) throws IOException {
        encryptionMode = dis.readByte();
        actionId = dis.readShort();
        length = dis.readInt();
        serverTime = dis.readInt();
        dis.read(reserve);

        // The server time is saved during header parsing, so it is updated even when the body
        // later fails to decode.
        SessionProvider.getInstance().saveServerTime(serverTime);
    }

    private byte encryptionMode;

    public short actionId;

    private int length;
    private int serverTime;
    private byte[] reserve = new byte[39];
    public int code;
    public String errormsg;
    private String dataString;


    @Override
    public String getJson() {
        return dataString;
    }

    public void log() {
        PrintUtil.print(this);
    }

}
