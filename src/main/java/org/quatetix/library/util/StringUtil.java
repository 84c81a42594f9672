package org.quatetix.library.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text formatting for counts and times shown in lists.
 */
public class StringUtil {

    private static final long MINUTE_MS = 60 * 1000L;
    private static final long HOUR_MS = 60 * MINUTE_MS;
    private static final long DAY_MS = 24 * HOUR_MS;

    /**
     * Counts below 10000 are shown as they are; larger ones in units of 万 with one decimal,
     * rounded down and without a trailing ".0": 999 → "999", 12345 → "1.2万", 20000 → "2万".
     */
    public static String formatReadableCount(long count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        long tenths = count / 1000;
        if (tenths % 10 == 0) {
            return (tenths / 10) + "万";
        }
        return (tenths / 10) + "." + (tenths % 10) + "万";
    }

    /**
     * Describes a past moment relative to now: "刚刚" under a minute (or in the future),
     * then "5分钟前", "3小时前", "2天前" up to 30 days, and the date (yyyy-MM-dd) after that.
     */
    public static String formatTimeCompareMs(long timeMs) {
        long diff = System.currentTimeMillis() - timeMs;
        if (diff < MINUTE_MS) {
            return "刚刚";
        }
        if (diff < HOUR_MS) {
            return (diff / MINUTE_MS) + "分钟前";
        }
        if (diff < DAY_MS) {
            return (diff / HOUR_MS) + "小时前";
        }
        if (diff < 30 * DAY_MS) {
            return (diff / DAY_MS) + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(timeMs));
    }
}
