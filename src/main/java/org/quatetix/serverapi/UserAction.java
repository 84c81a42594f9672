/*
 * Holds the two server endpoints and the integer codes each request sends in its action field.
 */
package org.quatetix.serverapi;

public final class UserAction {

	public static final String ServerUrl = "https://server.example/";
	public static final String ServerAppCenterUrl = "https://store.example/?s=/Home/Index/Api/";

	public static final class Action{
		public static final int LOGIN = 1001;
		
		public static final int CHANGEICON = 1002;
		public static final int CHANGENAME = 1003;
		
		public static final int RELEASE = 1004;
		public static final int MYRELEASE = 1005;
		public static final int MYFIT = 1006;
		public static final int NEW = 1007;
		public static final int RECOMMEND = 1008;
		public static final int NEAR = 1009;
		
		public static final int ZAN = 1010;
		public static final int SHARE = 1011;
		
		
		/**
		 * CHECKUPDATE and CONFIGURATION reuse the values of CHANGEICON and RELEASE. The requests
		 * that send them go to the app center URL, not the main server URL.
		 */
		public static final int CHECKUPDATE = 1002;
		
		public static final int CONFIGURATION = 1004;
	}

	public static final class TargetType{
		public static final int APP = 1;
	}
}
