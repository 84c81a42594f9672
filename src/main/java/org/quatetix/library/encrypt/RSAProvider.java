package org.quatetix.library.encrypt;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * RSA/ECB/PKCS1Padding with a process-wide public key given as its modulus in hex (public exponent
 * 65537). Input longer than one block is encrypted block by block and the results joined. With
 * base64 set, the result is Base64 text.
 */
public class RSAProvider {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    private static BigInteger sModulus;

    public static void setPublicKey(String modulusHex) {
        sModulus = new BigInteger(modulusHex, 16);
    }

    /**
     * Same as encrypt(data, true).
     */
    public static byte[] encrypt(byte[] data) throws Exception {
        return encrypt(data, true);
    }

    public static byte[] encrypt(byte[] data, boolean base64) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(sModulus, PUBLIC_EXPONENT));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding takes 11 bytes of each block
        int blockSize = (sModulus.bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        byte[] result = out.toByteArray();
        return base64 ? Base64.encode(result, Base64.NO_WRAP) : result;
    }
}
