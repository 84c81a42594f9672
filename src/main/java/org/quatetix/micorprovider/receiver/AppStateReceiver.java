/*
 * Keeps the shared installed-app cache in step with package broadcasts: added and replaced
 * packages are reloaded into it, removed packages are dropped from it, and the download-completed
 * action is accepted but does nothing.
 */
package org.quatetix.micorprovider.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import org.quatetix.micorprovider.manager.InstalledAppManager;

public class AppStateReceiver extends BroadcastReceiver {
	public static final String ACTION_DOWNLOAD_COMPLETED = "org.quatetix.action.DOWNLOAD_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// strip the "package:" scheme prefix
			String packageName = intent.getDataString().substring(8);
			// For data "package:com.example.app" the eight-character cut leaves "com.example.app".
			if (!TextUtils.isEmpty(packageName)) {
				if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					InstalledAppManager.getInstance().addInstalledApp(context, packageName);
				} else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
					// A replacement takes the same path as an install, which swaps the old cache
					// entry for a fresh one with the new version.
					InstalledAppManager.getInstance().addInstalledApp(context, packageName);
				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					// Removal needs no Context, since it only drops the cached entry and notifies
					// listeners.
					InstalledAppManager.getInstance().removeInstalledApp(packageName);
				} else if (ACTION_DOWNLOAD_COMPLETED.equals(action)) {
				}
			}
		}
	}
}
