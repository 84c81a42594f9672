package org.quatetix.until;

import android.os.SystemClock;

/**
 * One debounce shared by all buttons.
 */
public class OnclickUtils {

	private static final long INTERVAL = 500;

	/** Starts one interval in the past, so the very first click always passes. */
	private static long sLastClickTime = -INTERVAL;

	/**
	 * Returns true for a click that comes less than 500 ms after the last accepted one; such a
	 * click should be ignored.
	 */
	public static boolean isFastDoubleClick() {
		long now = SystemClock.elapsedRealtime();
		if (now - sLastClickTime < INTERVAL) {
			return true;
		}
		sLastClickTime = now;
		return false;
	}
}
