/*
 * Checks both directions of the encrypted frame against local reference code. The request test
 * hands the AES key, the IV and an RSA modulus to the static providers, writes one frame per mode,
 * splits off the fixed header and undoes the Base64 body with decode(). The response tests build
 * frames with frame(), place them in an EncryptResponse through reflection and call parse(). The
 * provider key and IV are shared static state, so they are set before any step that encrypts or
 * decrypts; the mode 0 parse at the start of the response test runs before them and needs neither.
 */
package org.quatetix.micorprovider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.quatetix.library.encrypt.AESProvider;
import org.quatetix.library.encrypt.RSAProvider;
import org.quatetix.library.web.HttpResponse;
import org.quatetix.library.web.exception.UnParseableResponseDataException;
import org.quatetix.micorprovider.serverapi.MicorRequestModel;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.micorprovider.web.encrypt.EncryptRequest;
import org.quatetix.micorprovider.web.encrypt.EncryptResponse;

import cn.zalvovo.fitapp.AppTestBase;

/**
 * The frames of ServerAPI's ENCRYPT mode, checked against the JDK's own gzip, AES and RSA: the
 * request frame of EncryptRequest for each body encoding, and EncryptResponse reading the
 * server's frame back.
 */
public class EncryptFrameTest extends AppTestBase {

    /**
     * UTF-8 is used for the fixed keys and again for the JSON and digest text, so byte counts
     * match what the frame carries.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * KEY and IV are 16 bytes each, an AES-128 key and a block-sized CBC IV; the same arrays go to
     * the providers and to cipher(), so both sides agree.
     */
    private static final byte[] KEY = "k3Yk3Yk3Yk3Yk3Y0".getBytes(UTF8);
    private static final byte[] IV = "1v1v1v1v1v1v1v1v".getBytes(UTF8);
    /**
     * Exactly 32 bytes, the width of the session slot in the header, so it reads back byte for
     * byte.
     */
    private static final byte[] SESSION = "0123456789abcdefghijABCDEFGHIJ+-".getBytes(UTF8);

    @Test
    public void requestFrameHasItsHeaderAndTheBodyEncodedForEachMode() throws Exception {
        AESProvider.setKey(KEY);
        AESProvider.setIV(IV);
        // A fresh 1024-bit pair on each run; only its modulus reaches RSAProvider, as hex, and the
        // private half stays here to undo mode 4.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair rsa = generator.generateKeyPair();
        RSAProvider.setPublicKey(((RSAPublicKey) rsa.getPublic()).getModulus().toString(16));

        // Modes 0 to 4 are plain, gzip, AES, gzip inside AES, and RSA, matching the cases of
        // decode().
        for (byte mode = 0; mode <= 4; mode++) {
            MicorRequestModel model = new MicorRequestModel((short) 301, mode);
            model.packages = "cn.zalvovo.fitapp";
            model.os = 1;
            model.versionCode = 2;
            EncryptRequest request = new EncryptRequest();
            request.setBody(context(), model, SESSION, 1700000000);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            request.getEntity().writeTo(out);

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
            // Read field by field: the unsigned short 1, the mode, the action id, the body length,
            // the session, the time, a 32-character digest and 23 zero bytes, so
            // 2+1+2+4+32+4+32+23 = 100 bytes come before the body.
            assertEquals(1, in.readUnsignedShort());
            assertEquals(mode, in.readByte());
            assertEquals(301, in.readUnsignedShort());
            int length = in.readInt();
            assertArrayEquals(SESSION, read(in, 32));
            assertEquals(1700000000, in.readInt());
            String md5 = new String(read(in, 32), UTF8);
            assertArrayEquals(new byte[23], read(in, 23));
            // Everything after the header is the body; available() is exact for a byte-array
            // stream.
            byte[] body = read(in, in.available());
            // The length field counts the Base64 text, not the decoded bytes.
            assertEquals("mode " + mode, length, body.length);

            // Base64 is removed first and then the mode's own encoding, which leaves the model as
            // UTF-8 JSON.
            String json = new String(decode(mode, Base64.getDecoder().decode(body), rsa.getPrivate()), UTF8);
            JSONObject fields = new JSONObject(json);
            assertEquals("cn.zalvovo.fitapp", fields.getString("package"));
            assertEquals(2, fields.getInt("versionCode"));
            // the digest covers the first and the last four characters of the JSON
            assertEquals(md5(json.substring(0, 4) + json.substring(json.length() - 4)), md5);
        }
    }

    @Test
    public void responseFrameIsReadBackForEachModeAndAnUnreadableBodyIsAParseError() throws Exception {
        // Mode 0 sends the reply as plain text; the 301 in actionId comes from the header that
        // frame() writes.
        String reply = "{\"code\":0,\"errormsg\":\"ok\",\"data\":{\"versionName\":\"1.1\",\"versionCode\":2}}";
        EncryptResponse plain = parse(frame(0, reply.getBytes(UTF8)));
        assertEquals(0, plain.code);
        assertEquals("ok", plain.errormsg);
        assertEquals(301, plain.actionId);
        assertEquals("1.1", new JSONObject(plain.getJson()).getString("versionName"));

        // reading a frame makes the session keys once; the server answers with the AES key sent to it
        AESProvider.setKey(KEY);
        AESProvider.setIV(IV);
        // Index 0 is unused so each index equals the mode it is sent with; data is an array, an
        // object and a string in turn, and getJson must return each as text.
        String[] replies = { null, "{\"code\":1,\"errormsg\":\"no more\",\"data\":[]}",
                "{\"code\":2,\"errormsg\":\"expired\",\"data\":{}}",
                "{\"code\":5,\"errormsg\":\"action\",\"data\":\"x\"}" };
        for (int mode = 1; mode <= 3; mode++) {
            byte[] body = replies[mode].getBytes(UTF8);
            // Mode 1 is gzip alone, mode 2 AES alone, and mode 3 gzip and then AES, the reverse of
            // what decode() does.
            if (mode != 2) {
                body = gzip(body);
            }
            if (mode != 1) {
                body = aes(body);
            }
            EncryptResponse response = parse(frame(mode, body));
            JSONObject expected = new JSONObject(replies[mode]);
            assertEquals(expected.getInt("code"), response.code);
            assertEquals(expected.getString("errormsg"), response.errormsg);
            assertEquals(expected.get("data").toString(), response.getJson());
        }

        // an error reply without data keeps its code and message
        EncryptResponse error = parse(frame(0, "{\"code\":5,\"errormsg\":\"action\"}".getBytes(UTF8)));
        assertEquals(5, error.code);
        assertEquals("action", error.errormsg);

        // a body that is neither AES nor gzip
        EncryptResponse unreadable = new EncryptResponse();
        try {
            // Mode 3 says AES, but the body is raw JSON, so decryption fails.
            parse(unreadable, frame(3, replies[3].getBytes(UTF8)));
            fail();
        } catch (UnParseableResponseDataException e) {
            assertEquals(ResultCode.DATA_PARSE_ERROR.code, unreadable.code);
        }
    }

    @Test
    public void requestWithFilesSendsTheFrameBytesUnchanged() throws Exception {
        // Mode 0 keeps the body plain; the same request writes its entity twice, before and after
        // files are attached.
        MicorRequestModel model = new MicorRequestModel((short) 301, (byte) 0);
        EncryptRequest request = new EncryptRequest();
        request.setBody(context(), model, SESSION, 1700000000);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        request.getEntity().writeTo(frame);
        File upload = File.createTempFile("upload", ".jpg");
        upload.deleteOnExit();
        // Files are attached only after setBody, and the second write must still contain the
        // earlier frame bytes somewhere inside it.
        model.uploadFiles = Collections.singletonList(upload);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        request.getEntity().writeTo(sent);
        // ISO-8859-1 maps each byte to exactly one char, so contains() becomes an exact byte
        // search.
        Charset bytes = Charset.forName("ISO-8859-1");
        assertTrue(new String(sent.toByteArray(), bytes).contains(new String(frame.toByteArray(), bytes)));
    }

    /** Header as EncryptResponse reads it, then the Base64 of the encoded body. */
    private static byte[] frame(int mode, byte[] encodedBody) throws Exception {
        // The response header is 1+2+4+4+39 = 50 bytes: the mode, action 301, the Base64 length,
        // the current time in seconds, then zero padding.
        byte[] body = Base64.getEncoder().encode(encodedBody);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(mode);
        out.writeShort(301);
        out.writeInt(body.length);
        out.writeInt((int) (System.currentTimeMillis() / 1000));
        out.write(new byte[39]);
        out.write(body);
        return bytes.toByteArray();
    }

    private static EncryptResponse parse(byte[] frame) throws Exception {
        EncryptResponse response = new EncryptResponse();
        parse(response, frame);
        return response;
    }

    /** Fills the body the way HttpConnectionHelper.post does, then parses it. */
    private static void parse(EncryptResponse response, byte[] frame) throws Exception {
        // mBytesEntity is private in HttpResponse; reflection puts the raw frame where parse()
        // reads it.
        Field entity = HttpResponse.class.getDeclaredField("mBytesEntity");
        entity.setAccessible(true);
        entity.set(response, frame);
        response.parse();
    }

    private static byte[] decode(int mode, byte[] body, PrivateKey rsa) throws Exception {
        switch (mode) {
            case 1:
                return gunzip(body);
            case 2:
                return unaes(body);
            case 3:
                return gunzip(unaes(body));
            case 4:
                // A 1024-bit key gives 128-byte PKCS#1 blocks, and each 128-byte slice is one
                // block, so the body length must be a multiple of 128.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, rsa);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int offset = 0; offset < body.length; offset += 128) {
                    out.write(cipher.doFinal(body, offset, 128));
                }
                return out.toByteArray();
            default:
                // Mode 0, or any other value, passes through unchanged.
                return body;
        }
    }

    private static byte[] aes(byte[] data) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE).doFinal(data);
    }

    private static byte[] unaes(byte[] data) throws Exception {
        return cipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    private static Cipher cipher(int mode) throws Exception {
        // Same algorithm, key and IV as the providers were given, so this output and theirs can be
        // compared byte for byte.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF8));
        // Signum 1 keeps the number positive and %032x keeps leading zeros, giving the
        // 32-character lowercase hex that sits in the header.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /**
     * readFully throws if fewer than count bytes remain, so a short frame fails the test.
     */
    private static byte[] read(DataInputStream in, int count) throws Exception {
        byte[] bytes = new byte[count];
        in.readFully(bytes);
        return bytes;
    }
}
