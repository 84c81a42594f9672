/*
 * Hashes bytes, or a String's UTF-8 bytes, with MD5 and renders the 16-byte digest as hex text.
 */
package org.quatetix.library.encrypt;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex characters.
 */
public class MD5Util {

    public static String MD5(byte[] data) {
        MessageDigest digest;
        try {
            // Every Java platform must provide MD5, so this rethrow is not expected to happen.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(data)) {
            // Each byte gives two digits, high nibble first; masking with 0xf drops the sign
            // extension, so byte -1 gives "ff" and 0x0a gives "0a" with its leading zero kept.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Digest of the UTF-8 bytes of text.
     */
    public static String MD5(String text) {
        return MD5(text.getBytes(Charset.forName("UTF-8")));
    }
}
