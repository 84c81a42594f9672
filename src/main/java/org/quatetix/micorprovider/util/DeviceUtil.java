/*
 * Wraps Android system services in static helpers that need no shared state between calls. The
 * helpers cover the soft keyboard, screen size, telephony and wifi identifiers, external storage,
 * running-process and task checks, version comparison, and app install, uninstall and launch. Each
 * method fetches its service from the given Context on every call. The identifier readers strip
 * every non-alphanumeric character from what they return, and getLocalMacAddress may briefly
 * switch wifi on to obtain an address. installApp either starts the install intent at once or
 * first runs chmod on the file in a PlusAsyncTask.
 */
package org.quatetix.micorprovider.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

import org.quatetix.library.async.PlusAsyncTask;

public class DeviceUtil {

    /**
     * 收起键盘
     *
     * @param context
     */
    public static void collapseSoftInputMethod(Context context) {
        if (context != null) {
            // The toggle is done only when a context is given; a null context makes the call a
            // silent no-op, as in the other keyboard helpers.
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // 只有输入法面板是显示状态时(true)才执行收起输入法面板(InputMethodManager.HIDE_NOT_ALWAYS)
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Hide SoftInput Method
     *
     * @param context
     * @param windowToken
     */
    public static void hideSoftInput(Context context, IBinder windowToken) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags of 0 hide the keyboard whether it was opened explicitly or implicitly; the
            // token must belong to a window that currently has input.
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }

    /**
     * Show SoftInput Method
     *
     * @param context
     * @param view the view that takes the input
     */
    public static void showSoftInput(Context context, View view) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // The view should be focused and able to take text input, or the request has no
            // visible effect.
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Show SoftInput Method
     *
     * @param window
     */
    public static void showSoftInputMethod(Window window) {
        if (window != null) {
            // This only sets the window's soft-input state, so the keyboard appears when the
            // window next gains focus rather than at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * @param ctx
     * @return[0]:width， [1]:height
     */
    public static Integer[] getScreenSize(Context ctx) {
        // Reports the shorter display side as width and the longer as height, whatever the
        // rotation: a 1920x1080 landscape display gives width 1080 and height 1920. A square
        // display gives equal values either way.
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = 0;
        int height = 0;
        boolean isPortrait = false;
        if (display.getWidth() < display.getHeight()) {
            isPortrait = true;
        }
        if (isPortrait) {
            height = display.getHeight();
        } else {
            height = display.getWidth();
        }
        if (isPortrait) {
            width = display.getWidth();
        } else {
            width = display.getHeight();
        }
        return new Integer[]{width, height};
    }

    /**
     * Read Device Imsi
     *
     * @param context
     * @return
     */
    public static String getImsi(Context context) {
        // Any failure, including a missing service, a denied permission or a null subscriber id
        // failing in toLowerCase, leaves this default in place.
        String imsi = "S12345678";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId().toLowerCase();

        } catch (Throwable e) {
        }
        // The regex removes every non-alphanumeric character, so "ab-12 c" becomes "ab12c".
        return imsi == null ? null : imsi.replaceAll("[^\\da-zA-Z]*", "");
    }

    /**
     * Read Device IMEI
     *
     * @param context
     * @return
     */
    public static String getIMEI(Context context) {
        // Used unchanged whenever reading the device id throws, including when the id is null.
        String imei = "E12345678";
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId().toLowerCase();
        } catch (Throwable e) {
        }
        return imei == null ? null : imei.replaceAll("[^\\da-zA-Z]*", "");
    }

    /**
     * get the Display Screen size
     *
     * @param context : context of activity
     * @return the Screen Dismension of the screen, @see Dispaly.getHeight();
     */
    public static final Display getScreenDisPlay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * Returns the wifi MAC with separators removed, so "aa:bb:cc" becomes "aabbcc"; it is null
     * when the platform reports no address.
     */
    private static String getMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifi.getConnectionInfo();
        String mac = wInfo.getMacAddress();
        return mac == null ? null : mac.replaceAll("[^\\da-zA-Z]*", "");
    }

    /**
     * @param context
     * @return
     */
    public static String getLocalMacAddress(Context context) {
        String mac = getMacAddress(context);
        // Wifi is switched on only when no address came back and wifi is currently off; if wifi is
        // already on, the empty or null value is returned as is.
        if (TextUtils.isEmpty(mac)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // 如果wifi未打开，尝试打开
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                // Up to five tries one second apart, so this blocks the calling thread for about
                // five seconds at most. An interrupt is only logged and the loop goes on. If no
                // address appears, wifi is turned off again as well.
                for (int i = 0; i < 5; i++) { // 尝试5次，
                    try {
                        Thread.sleep(1000); //每次等待1秒
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mac = getMacAddress(context);
                    if (!TextUtils.isEmpty(mac)) { //如果获取到了
                        wifiManager.setWifiEnabled(false); //如果操作前没有wifi，那么关闭之
                        return mac;
                    }
                }
                wifiManager.setWifiEnabled(false);
            }
        }
        // Either the first lookup's address or the empty or null result after wifi was already on.
        return mac;
    }

    /**
     * SD Exist
     *
     * @return
     */
    public static boolean SDEnable() {
        String sdStatus = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(sdStatus);
    }

    /**
     * Get the Storage volume of the SD-Card
     *
     * @return available bytes, 0 if not mounted
     */
    public static long getSDCardAvailableMemory() {
        // Stays 0 when storage is not mounted, so callers cannot tell an unmounted card from a
        // full one.
        long size = 0;
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            // Both factors are widened to long before multiplying, because 4096-byte blocks times
            // 1,000,000 free blocks is 4,096,000,000, which would overflow int.
            size = (long) sf.getBlockSize()
                    * (long) sf.getAvailableBlocks();
        }

        return size;
    }

    /**
     * 判断程序是否在后台运行
     *
     * @param ctx
     * @param appProcessName
     * @return
     */
    public static boolean isBackgroundRunning(Context ctx, String appProcessName) {
        boolean isInBackground = false;
        ActivityManager am = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Only the first process whose name starts with the given prefix decides the result.
            // No match, or no ActivityManager, gives false, the same as a foreground process.
            List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.processName.startsWith(appProcessName)) {
                    // Both FOREGROUND and VISIBLE count as foreground, so a process that is
                    // visible behind another app is not reported as background.
                    if (processInfo.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                            && processInfo.importance != RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        // 后台程序
                        isInBackground = true;
                    } else {
                        // 前台程序
                        isInBackground = false;
                    }
                    break;
                }
            }
        }
        return isInBackground;
    }

    /**
     * 得到当前时间
     *
     * @return current time
     */
    public static String getCurrentTime() {
        // A new formatter is built on each call, so concurrent callers share no SimpleDateFormat;
        // the output has month, day and 24-hour time but no year.
        SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日   HH:mm:ss");
        // java.sql.Date extends java.util.Date, so the formatter accepts it and prints the time of
        // day as well.
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    // 判断是否连着wifi
    public static boolean isWifi(Context context) {
        ConnectivityManager conn = (ConnectivityManager) (context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo netWorkInfo = conn.getActiveNetworkInfo();
        // True only for an available active network of wifi type; no active network returns false.
        if (netWorkInfo != null && netWorkInfo.isAvailable()
                && netWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }

    /**
     * 判断当前程序是否在前台
     *
     * @param context
     * @return
     */
    public static boolean isAppInForeground(Context context) {
        //获取ActivityManager
        ActivityManager am = (android.app.ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the single top task, so the app counts as foreground only when its package
        // owns the topmost activity.
        List<RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (!taskList.isEmpty()) {
            ComponentName topActivity = taskList.get(0).topActivity;
            if (topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取允许当前应用所有Activity运行的栈内Activity,如果当前没有Activity处于栈顶，
     * 说明当前应用在后台
     *
     * @param context
     * @return
     */
    public static RunningTaskInfo getMainGroupActiviyRunningInfo(Context context) {
        //获取ActivityManager
        ActivityManager am = (android.app.ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        //获得当前运行的task
        List<RunningTaskInfo> taskList = am.getRunningTasks(100);
        // Scans up to 100 tasks and returns the first one whose base activity belongs to this
        // package and still holds at least one activity; null means none was found.
        String packageName = context.getPackageName();
        if (!taskList.isEmpty()) {
            for (RunningTaskInfo runningTaskInfo : taskList) {
                if (runningTaskInfo.baseActivity.getPackageName().equals(packageName)) {
                    int number = runningTaskInfo.numActivities;
                    if (number > 0) {
                        return runningTaskInfo;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 判断新版本是否可更新
     *
     * @param localVersionCode  本地版本号
     * @param serverVersionCode 服务器版本号
     * @return 大于本地版本号就更新，小于或等于本地版本号就不更新
     */
    public static boolean checkVersionCodeUpdatable(int localVersionCode,
                                                    int serverVersionCode) {
        boolean isNeedUpdate = false;
        // Strictly greater only: equal codes give false.
        if (localVersionCode < serverVersionCode) {
            isNeedUpdate = true;
        } else {
            isNeedUpdate = false;
        }
        return isNeedUpdate;
    }

    /**
     * 判断新版本是否可更新
     *
     * @param localVersion  本地版本号
     * @param serverVersion 服务器版本号
     * @return 当服务器版本的位数（数字的个数）比本地版本多时，从左逐位比较，第一个不同的位决定；前面各位都相同时，如果在本地最后一位上大于或等于本地版本，那么就需要更新；
     * 相等的位数上,高于本地版本，那么就需要更新；相等的位数上版本相同,就表示不需要更新
     */
    public static boolean checkVersionNameUpdatable(String localVersion, String serverVersion) {
        boolean isNeedUpdate = false;
        if (localVersion != null && serverVersion != null) {
            // Every character except digits and dots is dropped first, so "v1.2-beta" becomes
            // "1.2" before splitting.
            localVersion = localVersion.replaceAll("[^.\\d]+", "");
            serverVersion = serverVersion.replaceAll("[^.\\d]+", "");
            String[] local = localVersion.split("\\.");
            String[] server = serverVersion.split("\\.");
            // When both have the same number of parts, the first differing part decides, and fully
            // equal versions give false. When the server has fewer parts, reading past its end
            // throws after all its parts have matched, which ends the loop with false, so "1.2.0"
            // vs "1.2" gives false.
            if (server.length <= local.length) {
                for (int i = 0; i < local.length; i++) {
                    try {
                        if (Integer.parseInt(local[i]) == Integer.parseInt(server[i])) {
                            continue;
                        } else if (Integer
                                .parseInt(local[i]) < Integer.parseInt(server[i])) {
                            isNeedUpdate = true;
                            break;
                        } else {
                            isNeedUpdate = false;
                            break;
                        }
                    } catch (Exception e) {
                        // An empty or non-numeric part also ends the comparison here and keeps
                        // whatever result was set before.
                        break;
                    }
                }
            } else {
                // When the server version has more parts, local's parts are compared left to right
                // and the first difference decides; if all match up to local's last part, equal
                // counts as newer: "1.2" vs "1.2.1" gives true, "1.3" vs "1.2.0" and "2.0" vs
                // "1.9.9" give false.
                try {
                    int i = 0;
                    while (i < local.length - 1
                            && Integer.parseInt(local[i]) == Integer.parseInt(server[i])) {
                        i++;
                    }
                    // The loop leaves i at local's last index at most, so this compare always
                    // reads a valid index in both arrays.
                    isNeedUpdate = Integer.parseInt(local[i]) <= Integer.parseInt(server[i]);
                } catch (Exception e) {
                }
            }
        }
        return isNeedUpdate;
    }

    public static void installApp(final Context context, final String downloadPath,
                                  final String filePath) {

        // A path under the download folder is installed directly. Any other path is first made
        // world-readable with chmod 755, because the package installer has to read the file.
        if (filePath.contains(downloadPath)) {
            context.startActivity(getInstallIntent(filePath));
        } else {
            new PlusAsyncTask() {
                @Override
                public Object doInBackground(Object... arg0) {
                    // pass the path as one argument so it is never split or reinterpreted
                    String[] command = {"chmod", "755", filePath};
                    try {
                        // A failed chmod is ignored and the install intent is still started
                        // afterwards.
                        Runtime.getRuntime().exec(command);
                    } catch (Exception e) {
                    }
                    return null;
                }

                @Override
                public void onPostExecute(Object result,
                                          String taskid) {
                    // The installer is launched from onPostExecute rather than from
                    // doInBackground, and only after the chmod step has run.
                    context.startActivity(getInstallIntent(filePath));
                }
            }.execute();
        }
    }

    public static Intent getInstallIntent(String filePath) {
        Intent intent = new Intent();
        // NEW_TASK is required because the context passed to installApp need not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setAction(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        // The URI is built from the plain file path and carries the APK MIME type, so the system
        // package installer handles it.
        intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
        return intent;
    }

    /**
     * 卸载app
     *
     * @param context        上下文
     * @param appPackageName 包名
     */
    public static void uninstallApp(Context context, String appPackageName) {

        // A "package:" URI with ACTION_DELETE asks the system to show its uninstall prompt; it
        // does not remove the app silently.
        Uri packageURI = Uri.parse("package:" + appPackageName);
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        context.startActivity(intent);
    }

    /**
     * 打开app
     *
     * @param context        上下文
     * @param appPackageName 包名
     */
    public static void openApp(Context context, String appPackageName) throws Exception {
        PackageManager pm = context.getPackageManager();
        // Returns null for a package that is not installed or has no launcher activity, and the
        // next line then throws a NullPointerException to the caller.
        Intent newIntent = pm.getLaunchIntentForPackage(appPackageName);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(newIntent);
    }
}
