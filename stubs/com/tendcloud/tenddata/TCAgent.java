// Stand-in for the TalkingData analytics agent: writes what it is given to the Android log
// (tag "TCAgent") instead of sending it to a server.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TCAgent {
    private static final String TAG = "TCAgent";

    /** Logs the agent's own setup messages. Reports (pages, events, crashes) are always logged. */
    public static boolean LOG_ON = true;

    private static boolean sReportCrashes;
    private static boolean sCrashHandlerInstalled;

    public static void init(Context context) {
        if (LOG_ON) {
            Log.d(TAG, "init " + context.getPackageName());
        }
    }

    /** When on, uncaught exceptions are logged before the previous handler gets them. */
    public static synchronized void setReportUncaughtExceptions(boolean report) {
        if (LOG_ON) {
            Log.d(TAG, "report uncaught exceptions: " + report);
        }
        sReportCrashes = report;
        if (report && !sCrashHandlerInstalled) {
            sCrashHandlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    if (sReportCrashes) {
                        Log.e(TAG, "uncaught exception in thread " + thread.getName(), e);
                    }
                    if (previous != null) {
                        previous.uncaughtException(thread, e);
                    }
                }
            });
        }
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "page start " + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "page end " + activity.getClass().getName());
    }

    public static void onEvent(Context context, String id, String label, Map<String, Object> params) {
        Log.i(TAG, "event id=" + id + " label=" + label + " params=" + params);
    }

    public static void onEvent(Context context, String id, String label) {
        onEvent(context, id, label, new HashMap<String, Object>());
    }
}
