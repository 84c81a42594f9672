/*
 * Forwards activity resume and pause, feedback and custom events to TalkingData's TCAgent unless
 * init turned on debug mode. The DEBUG flag set by init gates every later call, so init must run
 * first. In debug mode TCAgent is never initialized and nothing is sent.
 */
package org.quatetix.until;

import android.app.Activity;
import android.content.Context;

import cn.zalvovo.fitapp.R;

import com.tendcloud.tenddata.TCAgent;

import java.util.Map;

public class TDReporter {

	private static boolean DEBUG = false;
	
	public static void init(Context context,boolean isDebug) {
		DEBUG = isDebug;
		if (!isDebug) {
			TCAgent.init(context);
			// Inside this branch isDebug is false, so uncaught-exception reporting is turned on
			// and TCAgent logging is turned off.
			TCAgent.setReportUncaughtExceptions(!isDebug);
			TCAgent.LOG_ON = isDebug;
		}	
	}
	
	public static void onResume(Activity context) {
		if (!DEBUG) {
			TCAgent.onResume(context);
		}
	}
	
	public static void onPause(Activity context) {
		if (!DEBUG) {
			TCAgent.onPause(context);
		}
	}
	
	
	public static void feedBack(Context context, Map<String, Object> contentMap) {
		if (!DEBUG) {
			TCAgent.onEvent(context, context.getResources().getString(R.string.feedback), context.getResources().getString(R.string.feedback),contentMap);
		}
	}
	
	/**
	 * Both ints are string resource ids: the first gives the event name and the second the content
	 * label.
	 */
	public static void reportEventStart(Context context, int stringId, int strResourceId) {		
		reportEvent(context, context.getString(stringId), context.getString(strResourceId));
	}
	
	public static void reportEvent(Context context, String event, String content) {
		if (DEBUG) {
			return;
		}
		// Any Throwable thrown by TCAgent is caught and dropped, so reporting never propagates an
		// error to the caller.
		try {
			TCAgent.onEvent(context, event, content);
		} catch (Throwable e) {
		}
	}

	
}
