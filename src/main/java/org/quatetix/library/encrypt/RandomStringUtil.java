package org.quatetix.library.encrypt;

import java.security.SecureRandom;

/**
 * Random strings for keys and ids.
 */
public class RandomStringUtil {
    private static final String DIGITS = "0123456789";
    private static final String LETTERS_AND_DIGITS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @param onlyDigits true for digits only, false for letters and digits
     */
    public static String getRandomString(int length, boolean onlyDigits) {
        String chars = onlyDigits ? DIGITS : LETTERS_AND_DIGITS;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
