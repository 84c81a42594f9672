/*
 * Holds string keys shared across the app and a table that maps server error codes to messages.
 * The table is filled lazily.
 */
package org.quatetix.entity;

import java.util.HashMap;

public class AppConstant {

	
	public static final String APPINFO = "appinfo";

	// 用户名修改事件
	public static final String NICKNAMECHANGE = "userNameChange";

	// 用户头像修改事件
	public static final String USERICONCHANGE = "userIconChange";

	// 用户头像路径标志
	public static final String USERICONPATH = "userIconPath";

	// 用户名标志
	public static final String NICKNAME = "nickName";

	public static final String TOKEN = "token";

	// 登录标志
	public static final String INTENTFLAG = "cn.zalvovo.login";
	
	public static final String RELEASE = "cn.zalvovo.release";
	
	public static final String WEIBOLOGIN = "weiboLogin";
	
	/**
	 * Stays empty until init runs, either called directly or from getErrorMsg.
	 */
	private static HashMap<Integer, String> errorCodes = new HashMap<Integer, String>();

	public static void init() {
		errorCodes.put(3, "请重新登录");
		errorCodes.put(-1, "账户禁用");
	}

	/**
	 * Runs init when the table is empty, then looks up the code. For example, a first call with 3
	 * fills the table and returns the re-login message. A code that was never put, such as 7,
	 * returns null.
	 */
	public static String getErrorMsg(int errorCode) {
		if (errorCodes.size() == 0) {
			init();
		}
		return errorCodes.get(errorCode);
	}

	public static final String QQ = "YOUR_QQ_APP_ID";
	
}
