/*
 * Sends an asynchronous version-check request with encryption mode NONE, a fixed package name and
 * os set to 1 to UPDATE_URL; the listener receives the reply as VersionInfo.
 */
package org.quatetix.micorprovider.serverapi;

import android.content.Context;

import org.quatetix.micorprovider.entity.VersionInfo;
import org.quatetix.micorprovider.web.OnReceiveListener;
import org.quatetix.micorprovider.web.Protocol;
import org.quatetix.micorprovider.web.ServerAPI;

public class MicorServerAPI {
	public static final String UPDATE_URL = "https://appcenter.vendor.example/?s=/Home/Index/Api/";
	public static void checkNewVersion(Context context, short actionId, OnReceiveListener<VersionInfo> listener) {
		MicorRequestModel requestModel = new MicorRequestModel(actionId, Protocol.ENCRY_MODE_NONE);
		// versionCode and bbscode are not set here.
		requestModel.packages = "com.fal.appmarket";
		requestModel.os = 1;
		ServerAPI.postAsync(context, UPDATE_URL, requestModel, listener);
	}
}
