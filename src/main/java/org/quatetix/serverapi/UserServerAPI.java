/*
 * Builds requests for the server's user actions and sends them in one of two ways. Plain requests
 * become a URL-encoded form body through map2String and go to post, which runs an HTTP POST on an
 * AsyncTask, unwraps the code and data envelope and hands a typed result to an ObtainListener.
 * Requests that carry files pass their map, File values included, to a MultipartDataRequestTask on
 * a new thread. User actions send requester=1 to the main URL, while update and configuration
 * queries send os=1 to the app center URL.
 */
package org.quatetix.serverapi;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.quatetix.entity.PictureInfo;
import org.quatetix.library.json.JsonUtil;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.library.util.HttpUtil;
import org.quatetix.micorprovider.entity.VersionInfo;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.serverapi.MultipartDataRequestTask.MultipartRequestCallBack;
import org.quatetix.serverapi.UserAction.Action;
import org.quatetix.web.ObtainListener;

public class UserServerAPI {

	/**
	 * Every value must be non-null, because map2String calls toString on each one and throws
	 * before anything is sent.
	 */
	public static void login(Context mContext, String username,
			String nickname, String avatar, String comefrom, ObtainListener<LoginResponse> listener) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.LOGIN);
		map.put("username", username);
		map.put("nickname", nickname);
		map.put("avatar", avatar);
		map.put("comefrom", comefrom);
		
		String requestLogin = map2String(map);
		
		post(mContext, requestLogin, false , listener);
	}
	
	/**
	 * The File value cannot go through map2String, so the whole map goes to the multipart task on
	 * a fresh thread; the context argument is unused.
	 */
	public static void changeIcon(Context mContext,String token,File img,
			MultipartRequestCallBack<ChangeIconNameResponse> callBack){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.CHANGEICON);
		map.put("token", token);
		map.put("fcup_avatar", img);
		
		Thread t = new Thread(new MultipartDataRequestTask(UserAction.ServerUrl, null, map, callBack));
		t.start();
	}
	
	public static void changeName(Context mContext, String token, String name,
			ObtainListener<ChangeIconNameResponse> listener) {
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.CHANGENAME);
		map.put("token", token);
		map.put("nickname", name);
		
		String requestChangeName = map2String(map);
		
		post(mContext, requestChangeName, false , listener);
	}
	

	/**
	 * Both PictureInfo arguments must be non-null. Each adds its own entries under the pictureList
	 * prefix, with indexes 1 and 2, and the files travel as fcup_picture1 and fcup_picture2.
	 */
	public static void release(Context mContext,String token,PictureInfo p1,PictureInfo p2,File file1,File file2,
			MultipartRequestCallBack<ReleaseResponse> callBack){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.RELEASE);
		map.put("token", token);
		map.put("type", 1);
		
		p1.fillMap(map, "pictureList", 1);
		p2.fillMap(map, "pictureList", 2);
		map.put("fcup_picture1", file1);
		map.put("fcup_picture2", file2);
		
		Thread t = new Thread(new MultipartDataRequestTask(UserAction.ServerUrl, null, map, callBack));
		t.start();
	}
	
	/**
	 * Uses the caller's token; myFit below builds the same fields and differs only in its action
	 * code.
	 */
	public static void myRelease(Context mContext, String token, int dsid,
			int size, ObtainListener<Response> listener) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.MYRELEASE);
		map.put("token", token);
		map.put("dsid", dsid);
		map.put("size", size);
		
		String requestMyRlease = map2String(map);
		
		post(mContext, requestMyRlease, false, listener);
	}
	
	public static void myFit(Context mContext, String token, int dsid,
			int size, ObtainListener<Response> listener) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.MYFIT);
		map.put("token", token);
		map.put("dsid", dsid);
		map.put("size", size);
		
		String requestMyFit = map2String(map);
		
		post(mContext, requestMyFit, false, listener);
	}
	
	/**
	 * Reads the token from shared preferences instead. When none is stored it falls back to an
	 * empty string, so the body still carries token= with no value.
	 */
	public static void new_(Context mContext, int dsid, int size, ObtainListener<Response> listener) {
		String token = SharePreferencePersistance.readString(mContext, "token", "");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.NEW);
		map.put("token", token);
		map.put("dsid", dsid);
		map.put("size", size);
		
		String requestNew = map2String(map);
		
		post(mContext, requestNew, false, listener);
	}
	
	/**
	 * Same stored token as new_, but the position field is praise rather than dsid.
	 */
	public static void recommend(Context mContext, int praise, int size, ObtainListener<Response> listener) {
		String token = SharePreferencePersistance.readString(mContext, "token", "");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.RECOMMEND);
		map.put("token", token);
		map.put("praise", praise);
		map.put("size", size);
		
		String requestRecommend = map2String(map);
		
		post(mContext, requestRecommend, false, listener);
	}
	
	/**
	 * Floats are written with Float.toString, so 116.5 goes out as longitude=116.5, and tiny
	 * values take exponent form such as 1.0E-5.
	 */
	public static void near(Context mContext, int dsid, int size,float longitude, float latitude, ObtainListener<Response> listener) {
		String token = SharePreferencePersistance.readString(mContext, "token", "");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.NEAR);
		map.put("token", token);
		map.put("dsid", dsid);
		map.put("size", size);
		map.put("longitude", longitude);
		map.put("latitude", latitude);
		
		String requestNear = map2String(map);
		
		post(mContext, requestNear, false, listener);
	}
	
	/**
	 * Sends only token and dsid; share below differs only in its action code.
	 */
	public static void zan(Context mContext,String token,int dsid,
			ObtainListener<ReleaseResponse> listener){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.ZAN);
		map.put("token", token);
		map.put("dsid", dsid);
		
		String requestZan = map2String(map);
		
		post(mContext, requestZan, false, listener);
	}
	
	public static void share(Context mContext,String token,int dsid,
			ObtainListener<ReleaseResponse> listener){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("requester", 1);
		map.put("action", Action.SHARE);
		map.put("token", token);
		map.put("dsid", dsid);
		
		String requestShare = map2String(map);
		
		post(mContext, requestShare, false, listener);
	}
	
	/**
	 * Goes to the app center URL and sends os instead of requester, with the caller's package
	 * name.
	 */
	public static void checkUpdate(Context context,String pkg, ObtainListener<VersionInfo> listener) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("os", 1);
		map.put("action", Action.CHECKUPDATE);
		map.put("package", pkg);
		
		String requestCheckUpdate = map2String(map);
		
		post(context, requestCheckUpdate, true, listener);
	}
	
	/**
	 * Asks for the configuration value under share_text_android for this app's package; with a
	 * String listener the data text comes back undecoded.
	 */
	public static void appShareInfo(Context context,ObtainListener<String> listener) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("os", 1);
		map.put("action", Action.CONFIGURATION);
		map.put("package", context.getPackageName());
		map.put("key", "share_text_android");
		
		String requestStr = map2String(map);
		
		post(context, requestStr, true, listener);
	}
	
	public static void weiboLogin(Context context,ObtainListener<String> listener) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("os", 1);
		map.put("action", Action.CONFIGURATION);
		map.put("package", context.getPackageName());
		map.put("key", "open_weibo_login");
		
		String requestStr = map2String(map);
		
		post(context, requestStr, true, listener);
	}

	// Builds a URL-encoded key=value&key=value form body.
	private static String map2String(Map<String, Object> params)  {  
		StringBuilder requestData = new StringBuilder();
	    // HashMap has no fixed order, so pair order varies. Keys are not encoded, and a null value
	    // throws NullPointerException. Example: requester 1 and action 1001 give
	    // requester=1&action=1001 or the reverse.
	    for (Map.Entry<String, Object> entry : params.entrySet()) {
	    	requestData.append(entry.getKey()).append("=");
	        try {
	        	requestData.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8")).append("&");  
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}  
	    }  
	    // Drops the trailing ampersand. An empty map would make deleteCharAt(-1) throw, but each
	    // caller puts at least three entries.
	    requestData.deleteCharAt(requestData.length()-1);
	    return requestData.toString();  
	}  
		
	/**
	 * Reports in two stages: onFinishInBackgroud on the worker thread, then onSucceed or onError
	 * followed by onFinished on the main thread.
	 */
	private static <T> void post(Context context, final String requestParams,
			final boolean isAppCenter, ObtainListener<T> listener) {

		// Passed to execute and read back as arg0[0], so both halves share one response, result
		// and listener.
		final Task<T> task = new Task<T>(context, listener);

		AsyncTask<Object, Void, Task<T>> asyncTask = new AsyncTask<Object, Void, Task<T>>() {

			@Override
			protected Task<T> doInBackground(Object... arg0) {
				@SuppressWarnings("unchecked")
				Task<T> task = (Task<T>) arg0[0];
				try {
					String responseStr = HttpUtil.doPost(new URL(
							isAppCenter ? UserAction.ServerAppCenterUrl
									: UserAction.ServerUrl), requestParams);
					// An empty reply leaves response null, and the finally block then reports
					// SERVER_ERROR.
					if (TextUtils.isEmpty(responseStr)) {
					} else {
						// The envelope is always read as a LoginResponse whatever T is; only its
						// code and data are used.
						task.response = JsonUtil.fromJson(responseStr,LoginResponse.class);
						// If the envelope has no code, the Integer may be null; unboxing it then
						// throws into the generic catch, giving DATA_PARSE_ERROR.
						if (task.response.code == ResultCode.OK.code) {
							// Missing, empty or two-quote data leaves result null, so onSucceed
							// can receive null.
							if (!TextUtils.isEmpty(task.response.data)
									&& !"\"\"".equals(task.response.data)) {
								// A String listener gets the data text through an unchecked cast;
								// any other type is decoded from it by JsonUtil.
								if (task.listener.type == String.class) {
									task.result = (T) task.response.data;
								} else {
									task.result = JsonUtil.fromJson(
											task.response.data, task.listener.type);
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					// NET_DISCONNECTED is set only while no envelope exists, which covers failures
					// of doPost itself, including a malformed URL.
					if (task.response == null) {
						task.response = new LoginResponse();
						task.response.code = ResultCode.NET_DISCONNECTED.code;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A reply that doesn't parse, or data that doesn't parse into the listener's
					// type, is a parse error.
					if (task.response == null) {
						task.response = new LoginResponse();
					}
					// This overrides any code already read, so an OK reply whose data fails to
					// decode still ends as an error.
					task.response.code = ResultCode.DATA_PARSE_ERROR.code;
				} finally {
					if(task.response==null){
						task.response = new LoginResponse();
						task.response.code = ResultCode.SERVER_ERROR.code;
					}
					task.listener.onFinishInBackgroud(
							task.context,
							ResultCode.getEnum(task.response.code),
							task.result);
				}
				return task;
			};

			// Runs on the main thread with the same Task.
			protected void onPostExecute(Task<T> result) {
				ResultCode code = ResultCode.getEnum(result.response.code);
				if (code == ResultCode.OK) {
					
					result.listener.onSucceed(result.context, result.result);
					
				} else {
					result.listener.onError(result.context, code);
				}
				result.listener.onFinished(result.context, code);
			}
		};

		asyncTask.execute(task);
	}
	
	/**
	 * Carries one request's state between the two halves. It keeps only the application context,
	 * which stays null if null is passed.
	 */
	private static class Task<T>{
		private LoginResponse response;
		private T result;
		private ObtainListener<T> listener;
		private Context context;

		private Task(Context context, ObtainListener<T> listener) {
			this.listener = listener;
			if (context != null) {
				this.context = context.getApplicationContext();
			}
		}
	}
}
