/*
 * Holds one installed app's package name, label, icon, APK size and local version, with equality
 * based on package name plus version code.
 */
package org.quatetix.micorprovider.manager;

import android.graphics.drawable.Drawable;

import org.quatetix.library.json.JsonColunm;
import org.quatetix.micorprovider.entity.BaseEntity;

/**
 * 该类用于保存安装的App的信息
 *
 */
public class InstalledAppInfo extends BaseEntity {
	@JsonColunm(name="packageName")
	public String packageName;
	public String appName;
	public Drawable icon;
	public Long appSize;

	public String localVersion;
	public int localVersionCode;
	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o != null && o instanceof InstalledAppInfo) {
			InstalledAppInfo other = (InstalledAppInfo) o;
			if (packageName != null) {
				// Two entries match only when both package name and version code agree, so an
				// updated app with a new versionCode does not equal its old entry.
				ret = packageName.equals(other.packageName) && localVersionCode == other.localVersionCode;
			}
		}
		return ret;
	}
}
