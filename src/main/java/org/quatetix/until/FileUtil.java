package org.quatetix.until;

import android.content.Context;

import java.io.File;

public class FileUtil {

	/**
	 * The app's private cache directory.
	 */
	public static File getTempDir(Context context) {
		return context.getCacheDir();
	}
}
