package org.quatetix.library.encrypt;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with one process-wide 16-byte key and IV. With base64 set, encrypt returns
 * the cipher bytes as Base64 text and decrypt expects Base64 text.
 */
public class AESProvider {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static byte[] sKey;
    private static byte[] sIV;

    public static void setKey(byte[] key) {
        sKey = key;
    }

    public static void setIV(byte[] iv) {
        sIV = iv;
    }

    /**
     * Same as encrypt(data, true).
     */
    public static byte[] encrypt(byte[] data) throws Exception {
        return encrypt(data, true);
    }

    public static byte[] encrypt(byte[] data, boolean base64) throws Exception {
        byte[] result = getCipher(Cipher.ENCRYPT_MODE).doFinal(data);
        return base64 ? Base64.encode(result, Base64.NO_WRAP) : result;
    }

    public static byte[] decrypt(byte[] data, boolean base64) throws Exception {
        if (base64) {
            data = Base64.decode(data, Base64.NO_WRAP);
        }
        return getCipher(Cipher.DECRYPT_MODE).doFinal(data);
    }

    private static Cipher getCipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(sKey, "AES"), new IvParameterSpec(sIV));
        return cipher;
    }
}
