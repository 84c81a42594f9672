/*
 * Singleton facade that passes each user and feed request straight to the matching static method
 * of UserServerAPI, with the same context, arguments and callback. The only instance is created by
 * the nested holder class the first time getInstance runs, and the JVM's class-initialization
 * rules make that creation thread-safe. The class has no fields, so calls may come in any order.
 * Every method returns void, so results reach the caller only through the ObtainListener or
 * MultipartRequestCallBack it supplied.
 */
package org.quatetix.controller;

import android.content.Context;

import java.io.File;

import org.quatetix.entity.PictureInfo;
import org.quatetix.micorprovider.entity.VersionInfo;
import org.quatetix.serverapi.ChangeIconNameResponse;
import org.quatetix.serverapi.LoginResponse;
import org.quatetix.serverapi.MultipartDataRequestTask;
import org.quatetix.serverapi.ReleaseResponse;
import org.quatetix.serverapi.Response;
import org.quatetix.serverapi.UserServerAPI;
import org.quatetix.web.ObtainListener;

public class UserController {

	/**
	 * The holder class is not loaded until getInstance first reads it, which is what delays
	 * building the controller.
	 */
	private static class UserControllerHolder {
		public static final UserController controller = new UserController();
	}

	/**
	 * A private constructor leaves getInstance as the only way to get an instance.
	 */
	private UserController() {

	}

	public static UserController getInstance() {
		return UserControllerHolder.controller;
	}

	public void login(Context mContext, String username, String nickname,
			String avatar, String comefrom, ObtainListener<LoginResponse> callback) {
		UserServerAPI
				.login(mContext, username, nickname, avatar, comefrom, callback);
	}

	/**
	 * Uploads a file, so it takes a multipart callback instead of an ObtainListener.
	 */
	public void changeIcon(
			Context mContext,
			String token,
			File file,
			MultipartDataRequestTask.MultipartRequestCallBack<ChangeIconNameResponse> callback) {
		UserServerAPI.changeIcon(mContext, token, file, callback);
	}

	public void changeName(Context mContext, String token, String nickname,
			ObtainListener<ChangeIconNameResponse> callback) {
		UserServerAPI.changeName(mContext, token, nickname, callback);
	}

	/**
	 * Carries two PictureInfo and File pairs, top and bottom, in one multipart request.
	 */
	public void release(Context mContext, String token, PictureInfo topInfo,
			PictureInfo bottomInfo, File topFile, File bottomFile,
			MultipartDataRequestTask.MultipartRequestCallBack<ReleaseResponse> callback) {
		UserServerAPI.release(mContext, token, topInfo, bottomInfo, topFile, bottomFile,
				callback);
	}

	/**
	 * The dsid and size values are passed through unchanged; myFit, new_ and near do the same with
	 * theirs.
	 */
	public void myRelease(Context context, String token, int dsid, int size,
			ObtainListener<Response> callback) {
		UserServerAPI.myRelease(context, token, dsid, size, callback);
	}

	public void myFit(Context context, String token, int dsid, int size,
			ObtainListener<Response> callback) {
		UserServerAPI.myFit(context, token, dsid, size, callback);
	}

	public void new_(Context context, int dsid, int size,
			ObtainListener<Response> callback) {
		UserServerAPI.new_(context, dsid, size, callback);
	}

	/**
	 * Takes a praise value where the other list calls take dsid.
	 */
	public void recommend(Context context, int praise, int size,
			ObtainListener<Response> callback) {
		UserServerAPI.recommend(context, praise, size, callback);
	}

	public void near(Context context, int dsid, int size, float xlocation,
			float ylocation, ObtainListener<Response> callback) {
		UserServerAPI.near(context, dsid, size, xlocation, ylocation, callback);
	}

	public void zan(Context context, String token, int id,
			ObtainListener<ReleaseResponse> callback) {
		UserServerAPI.zan(context, token, id, callback);
	}

	public void share(Context context, String token, int id,
			ObtainListener<ReleaseResponse> callback) {
		UserServerAPI.share(context, token, id, callback);
	}
	
	public void checkUpdate(
			Context context, String version,
			ObtainListener<VersionInfo> callback) {
		UserServerAPI.checkUpdate(context, version, callback);
	}

	public void appShareInfo(
			Context context,
			ObtainListener<String> callback) {
		UserServerAPI.appShareInfo(context, callback);
	}
	public void weiboLogin(
			Context context,
			ObtainListener<String> callback) {
		UserServerAPI.weiboLogin(context, callback);
	}
}
