package org.quatetix.until;

public class StringUtil {

	/**
	 * null and "" are empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
