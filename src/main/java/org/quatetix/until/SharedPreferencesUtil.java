/*
 * Stores and reads ints and strings by key in one private preferences file; each getter gives a
 * fixed default when the key is missing, and each save writes to disk before returning.
 */
package org.quatetix.until;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept between screens, all in one preferences file.
 */
public class SharedPreferencesUtil {

	private static final String PREFS_NAME = "fitapp_config";

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void saveDirect(Context context, String key, int value) {
		// commit() is synchronous, so the value is on disk when this returns, at the cost of
		// blocking the calling thread.
		getPrefs(context).edit().putInt(key, value).commit();
	}

	/**
	 * 0 when nothing was saved.
	 */
	public static int getDirect(Context context, String key) {
		// All keys share one file, so reading a key as an int after it was saved as a string
		// throws ClassCastException.
		return getPrefs(context).getInt(key, 0);
	}

	public static void saveDirectUrl(Context context, String key, String url) {
		getPrefs(context).edit().putString(key, url).commit();
	}

	/**
	 * "" when nothing was saved.
	 */
	public static String getDirectUrl(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}

	public static void saveAppInfo(Context context, String key, String value) {
		getPrefs(context).edit().putString(key, value).commit();
	}

	/**
	 * "" when nothing was saved.
	 */
	public static String getAppInfo(Context context, String key) {
		return getPrefs(context).getString(key, "");
	}
}
