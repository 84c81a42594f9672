/*
 * Keeps a lazily built, process-wide cache of the non-system apps on the device and notifies
 * registered listeners when that cache gains or loses entries. getInstalledApps fills the cache
 * once from PackageManager, splitting packages into user apps (cached with icon and size) and
 * system package names, and records this app's own info separately. Lookups search the cache first
 * and fall back to a direct PackageManager query without caching the result. addInstalledApp and
 * removeInstalledApp act only once the cache exists, so init or getInstalledApps must run before
 * package broadcasts can update it.
 */
package org.quatetix.micorprovider.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 保存用户安装App的管理类，非系统App
 */
public class InstalledAppManager {
	/**
	 * Single shared instance, created on the first getInstance call under a class-level lock.
	 */
	private static InstalledAppManager sInstance;
	/**
	 * Cached user apps; null means not yet loaded, and init resets it to force a reload.
	 */
	private List<InstalledAppInfo> mInstalledApps;
	private List<InstalledAppChangedListener> mListeners;
	/**
	 * Rebuilt together with mInstalledApps on each load.
	 */
	private List<String> mSyspkgNames;

	/**
	 * This app's own entry, loaded without icon or size and kept out of mInstalledApps.
	 */
	private InstalledAppInfo mMineAppInfo;

	private InstalledAppManager() {
		mListeners = new ArrayList<InstalledAppManager.InstalledAppChangedListener>();
		mSyspkgNames = new ArrayList<String>();
	}

	public static InstalledAppManager getInstance() {
		if (sInstance == null) {
			synchronized (InstalledAppManager.class) {
				if (sInstance == null) {
					sInstance = new InstalledAppManager();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Drops only the listeners; the cached app list and own-app info stay.
	 */
	public void clear() {
		if (mListeners != null) {
			mListeners.clear();
		}
	}

	/**
	 * Setting the cache to null first makes getInstalledApps query PackageManager again instead of
	 * returning the old list.
	 */
	public void init(Context context) {
		mInstalledApps = null;
		getInstalledApps(context);
	}

	public boolean isAppInstalled(Context context, String packageName) {
		InstalledAppInfo appInfo = getInstalledApp(context, packageName);
		return appInfo == null ? false : true;
	}

	/**
	 * True only for an installed app whose local versionCode is below the given one; local 5
	 * against 7 gives true, and a missing app gives false.
	 */
	public boolean isAppNeedUpdate(Context context, String packageName, int versionCode) {
		InstalledAppInfo appInfo = getInstalledApp(context, packageName);
		return appInfo == null ? false : appInfo.localVersionCode < versionCode;
	}

	/**
	 * Needs an exact versionCode match: local 7 against 7 is true, 5 against 7 is false.
	 */
	public boolean isAppInstalled(Context context, String packageName, int versionCode) {
		InstalledAppInfo appInfo = getInstalledApp(context, packageName);
		return appInfo == null ? false : appInfo.localVersionCode == versionCode;
	}

	public List<String> getAllInstalledPackageNames(Context context) {
		List<String> packageNames = new ArrayList<String>();
		if (mInstalledApps == null) {
			getInstalledApps(context);
		}
		for (InstalledAppInfo appInfo : mInstalledApps) {
			packageNames.add(appInfo.packageName);
		}
		return packageNames;
	}

	/**
	 * 获取安装的非系统App
	 */
	public synchronized List<InstalledAppInfo> getInstalledApps(Context context) {
		// Queries PackageManager only on the first call after construction or init; later calls
		// return the same list object, which callers share.
		if (mInstalledApps == null) {
			mInstalledApps = new ArrayList<InstalledAppInfo>();
			mSyspkgNames.clear();
			// Query for all applications
			List<ApplicationInfo> installedApps = context.getPackageManager().getInstalledApplications(
					PackageManager.GET_UNINSTALLED_PACKAGES);
			// Extract the applications which aren't system applications

			for (ApplicationInfo appInfo : installedApps) {
				// This app's own package is never cached as a user app; it goes to mMineAppInfo
				// instead.
				if (!appInfo.packageName.equals(context.getApplicationInfo().packageName)) {
					try {
						// Apps flagged as system or as updated system apps go to mSyspkgNames;
						// only the rest are cached.
						if (isUserApp(appInfo)) {
							InstalledAppInfo app = getInstallAppInfoFromSys(context, appInfo);
							mInstalledApps.add(app);
						} else {
							// 保存到系统包名列表
							mSyspkgNames.add(appInfo.packageName);
						}
					} catch (NameNotFoundException e) {
						// A package that vanished between the list query and getPackageInfo is
						// skipped.
						continue;
					}
				} else {
					try {
						mMineAppInfo = getInstallAppInfoFromSys(context, appInfo, false);
					} catch (NameNotFoundException e) {
					}
				}
			}
		}
		return mInstalledApps;
	}

	/**
	 * A cache miss through this overload loads no icon or size.
	 */
	public InstalledAppInfo getInstalledApp(Context context, String packageName) {
		return getInstalledApp(context, packageName, false);
	}

	/**
	 * A cached entry keeps whatever icon it was built with, whatever isLoadIcon says. On a miss
	 * the result comes straight from PackageManager and is not added to the cache; an unknown
	 * package returns null.
	 */
	public InstalledAppInfo getInstalledApp(Context context, String packageName, boolean isLoadIcon) {
		InstalledAppInfo app = null;
		if (mInstalledApps != null) {
			for (InstalledAppInfo appInfo : mInstalledApps) {
				if (appInfo.packageName.equals(packageName)) {
					app = appInfo;
					break;
				}
			}
		}

		if ((app == null)) {
			PackageManager packageManager = context.getPackageManager();
			try {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
				app = getInstallAppInfoFromSys(context, applicationInfo, isLoadIcon);
			} catch (NameNotFoundException e) {
			}
		}
		return app;
	}

	/**
	 * Returns false without change before the cache is loaded, or for this app's own package.
	 */
	public synchronized boolean addInstalledApp(Context context, String packageName) {
		boolean addSucceed = false;
		if (mInstalledApps != null) {
			if (TextUtils.equals(packageName, context.getApplicationContext().getPackageName())) {
				return addSucceed;
			}
			PackageManager packageManager = context.getPackageManager();
			try {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
				InstalledAppInfo app = getInstallAppInfoFromSys(context, applicationInfo);
				// If the package is already cached, its old entry is dropped before the new one is
				// added, so a reinstall or update keeps one entry per package; an uncached package
				// yields a fresh object and nothing is removed.
				InstalledAppInfo appInstalled = getInstalledApp(context, packageName, true);
				if (appInstalled != null) {
					mInstalledApps.remove(appInstalled);
				}
				addSucceed = mInstalledApps.add(app);

				// Each listener gets onAppAdded and then onAppChanged for the new entry.
				if ((addSucceed) && (mListeners != null)) {
					for (InstalledAppChangedListener listener : mListeners) {
						listener.onAppAdded(app);
						listener.onAppChanged();
					}
				}

			} catch (NameNotFoundException e) {
			}
		}
		return addSucceed;
	}

	/**
	 * Removes the first cached entry with that package name and notifies listeners; returns false
	 * if the cache is not loaded or the package is absent.
	 */
	public synchronized boolean removeInstalledApp(String packageName) {
		InstalledAppInfo app = null;
		if (mInstalledApps != null) {
			int removeIndex = -1;
			for (int i = 0; i < mInstalledApps.size(); i++) {
				InstalledAppInfo appInfo = mInstalledApps.get(i);
				if (appInfo.packageName.equals(packageName)) {
					removeIndex = i;
					break;
				}
			}
			if (removeIndex != -1) {
				app = mInstalledApps.remove(removeIndex);
				if ((mListeners != null) && (!mListeners.isEmpty())) {
					for (InstalledAppChangedListener listener : mListeners) {
						listener.onAppRemoved(app);
						listener.onAppChanged();
					}
				}
			}
		}
		return (app != null);
	}

	private InstalledAppInfo getInstallAppInfoFromSys(Context context, ApplicationInfo applicationInfo)
			throws NameNotFoundException {
		return getInstallAppInfoFromSys(context, applicationInfo, true);
	}

	/**
	 * Throws NameNotFoundException if the package is gone. Version and label are always filled;
	 * icon and appSize (byte length of the public APK file) only when isLoadIcon is true,
	 * otherwise they stay null.
	 */
	private InstalledAppInfo getInstallAppInfoFromSys(Context context, ApplicationInfo applicationInfo,
			boolean isLoadIcon) throws NameNotFoundException {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
		InstalledAppInfo app = new InstalledAppInfo();
		app.localVersion = packInfo.versionName;
		app.localVersionCode = packInfo.versionCode;

		app.packageName = applicationInfo.packageName;
		app.appName = applicationInfo.loadLabel(packageManager).toString();
		if (isLoadIcon) {
			app.icon = applicationInfo.loadIcon(packageManager);
			String dir = applicationInfo.publicSourceDir;
			app.appSize = new File(dir).length();
		}

		return app;
	}

	public boolean isSystemApp(ApplicationInfo appInfo) {
		return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	public boolean isSystemUpdateApp(ApplicationInfo appInfo) {
		return ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}

	/**
	 * A user app has neither FLAG_SYSTEM nor FLAG_UPDATED_SYSTEM_APP set, so a preinstalled app
	 * that was later updated still counts as system.
	 */
	public boolean isUserApp(ApplicationInfo appInfo) {
		return (!isSystemApp(appInfo) && !isSystemUpdateApp(appInfo));
	}

	/**
	 * Duplicates are ignored; a newly added listener gets an immediate onAppChanged so it can read
	 * the current state.
	 */
	public void addInstalledAppChangedListener(InstalledAppChangedListener listener) {
		if ((mListeners != null) && (!mListeners.contains(listener))) {
			mListeners.add(listener);
			listener.onAppChanged();
		}
	}

	public void removeInstalledAppChangedListener(InstalledAppChangedListener listener) {
		if (mListeners != null) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Add and remove callbacks run on the thread that changed the cache, while it holds this
	 * manager's lock.
	 */
	public static interface InstalledAppChangedListener {

		public void onAppChanged();

		public void onAppAdded(InstalledAppInfo app);

		public void onAppRemoved(InstalledAppInfo app);
	}

	/**
	 * Uses the entry recorded during getInstalledApps if there is one, otherwise queries
	 * PackageManager without an icon and keeps the result; a failed lookup leaves it null, so the
	 * next call tries again.
	 */
	public InstalledAppInfo getMineAppInfo(Context context) {
		if (mMineAppInfo == null) {
			mMineAppInfo = getInstalledApp(context, context.getPackageName(), false);
		}
		return mMineAppInfo;
	}

}
