package org.quatetix.library.log;

/**
 * Logs through android.util.Log. The parts of a message are joined without separators; a tag
 * that is not a String is replaced by its class's simple name.
 */
public class Log {

    public static void LOG_E(Object tag, Object... msg) {
        android.util.Log.e(tagOf(tag), join(msg));
    }

    public static void LOG_I(Object tag, Object... parts) {
        android.util.Log.i(tagOf(tag), join(parts));
    }

    private static String tagOf(Object tag) {
        return tag instanceof String ? (String) tag : tag.getClass().getSimpleName();
    }

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
