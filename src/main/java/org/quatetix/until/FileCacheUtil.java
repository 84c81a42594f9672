/*
 * Stores objects as UTF-8 JSON files in the directory returned by FileUtil.getTempDir, one file
 * per key, and reads them back into a given class. A read finds the file only when it uses the
 * same key as the write. Each method catches every exception, prints it and goes on, so a failed
 * write does nothing visible and a failed read returns null.
 */
package org.quatetix.until;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.quatetix.library.encrypt.MD5Util;
import org.quatetix.library.json.JsonUtil;

public class FileCacheUtil {
	
	
	public static void writeCache(Context mContext, String cacheKey, Object cache) {
		FileOutputStream dos = null;
		try {
			String json = JsonUtil.toJson(cache).toString();
			File cacheDir = FileUtil.getTempDir(mContext);
			// The file name is MD5Util.MD5 of the key, so one key always maps to one file, and a
			// new write to that key replaces the old contents.
			dos = new FileOutputStream(new File(cacheDir, MD5Util.MD5(cacheKey)));
			byte[] out = json.getBytes("utf-8");
			dos.write(out);
			dos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static <T> T readCache(Context mContext, String cacheKey, Class<T> clazz) {
		FileInputStream is = null;
		try {
			File cacheDir = FileUtil.getTempDir(mContext);
			is = new FileInputStream(new File(cacheDir, MD5Util.MD5(cacheKey)));
			// The buffer is sized by available() and filled by a single read before it is decoded
			// as UTF-8 JSON.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			String json = new String(buffer, "utf-8");
			return JsonUtil.fromJson(json, clazz);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
}
