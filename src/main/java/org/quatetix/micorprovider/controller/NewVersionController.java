/*
 * Checks the server for a newer version, downloads the APK through the shared Downloader, installs
 * it, and posts a notification when the download finishes. The single instance registers one
 * download listener in its constructor. The listener ignores any URL that is not the rsurl of
 * mVersionInfo, so other downloads never change this controller's state. mVersionInfo stands for
 * the one download in progress: downloadNewVersion sets it, a network-disconnect error keeps it
 * tagged so netResume can add the task again after reconnect, and completion or any other error
 * clears it. The resume path only runs if the caller has registered the network receiver from the
 * parent class.
 */
package org.quatetix.micorprovider.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.quatetix.library.downloader.Downloader;
import org.quatetix.library.downloader.IDownloadListener;
import org.quatetix.library.downloader.exception.DownloadError;
import org.quatetix.library.views.Toaster;
import org.quatetix.micorprovider.R;
import org.quatetix.micorprovider.entity.VersionInfo;
import org.quatetix.micorprovider.manager.InstalledAppInfo;
import org.quatetix.micorprovider.manager.InstalledAppManager;
import org.quatetix.micorprovider.serverapi.MicorServerAPI;
import org.quatetix.micorprovider.util.DeviceUtil;
import org.quatetix.micorprovider.web.OnReceiveListener;

/**
 * 新版本的检查、下载与安装
 */
public class NewVersionController extends NetWorkStateChangeController {
    private static NewVersionController mInstance;

    private NewVersionController() {
        // 添加下载监听
        if (mDownloadListener == null) {
            mDownloadListener = createDownloadListener();
            Downloader.getInstance().registerListener(mDownloadListener);
        }
    }


    /**
     * Double-checked locking, so concurrent first calls build only one instance and register one
     * listener.
     */
    public static NewVersionController getInstance() {
        if (mInstance == null) {
            synchronized (NewVersionController.class) {
                if (mInstance == null) {
                    mInstance = new NewVersionController();
                }
            }
        }
        return mInstance;
    }

    /**
     * 获取自身APP的信息
     */
    private InstalledAppInfo getMineAppInfo(Context context) {
        // Caches the result of the first lookup of this app's own package. A null result is looked
        // up again on the next call.
        if (mAppInfo == null) {
            mAppInfo = InstalledAppManager.getInstance().getInstalledApp(context, context.getPackageName());
        }

        return mAppInfo;
    }

    /**
     * 请求版本信息
     */
    public void requestVersionInfo(Context context, short actionId, OnReceiveListener<VersionInfo> l) {
        // The version info, or a failure, is delivered to l by the server API, tagged with
        // actionId.
        MicorServerAPI.checkNewVersion(context, actionId, l);
    }

    /**
     * 删除缓存安装文件
     */
    public void deleteCurrentVersionFile(Context context) {
        // 清除掉以前的更新包
        InstalledAppInfo ownInstalledAppInfo = getMineAppInfo(context);

        if (ownInstalledAppInfo != null) {
            // The file name depends on mVersionInfo. With no download active, it is the installed
            // appName plus localVersion, so it targets a package left over from that version
            // rather than one being downloaded.
            File file = new File(Downloader.getInstance().getDownloadPath(context) + makeDownloadFileName(ownInstalledAppInfo));
            if (file.isFile()) {
                file.delete();
            }
        }
    }

    /**
     * 是否需要更新APK
     */
    public boolean isNeedUpdate(Context context, int remoteVersionCode) {
        // Looks up a fixed package name rather than this app's own package, then lets DeviceUtil
        // decide whether remoteVersionCode is newer than the local code.
        InstalledAppInfo ownInstalledAppInfo = InstalledAppManager.getInstance().getInstalledApp(context, "cn.zalvovo.fitapp");
        return DeviceUtil.checkVersionCodeUpdatable(ownInstalledAppInfo.localVersionCode, remoteVersionCode);
    }

    /**
     * 下载新版APK
     *
     * @param context
     * @param versionInfo
     */
    public void downloadNewVersion(Context context, VersionInfo versionInfo) {
        // A null versionInfo or an empty rsurl is ignored without any message.
        if (versionInfo != null && !TextUtils.isEmpty(versionInfo.rsurl)) {
            // mVersionInfo doubles as the in-progress flag, so a second request only toasts. It is
            // set before makeDownloadFileName runs so that the file is named with the remote
            // versionName.
            if (mVersionInfo == null) {
                mVersionInfo = versionInfo;
                Toaster.toast("新版开始下载，您可以到通知栏查看进度。");
                Downloader.getInstance().addTask(context, versionInfo.rsurl, makeDownloadFileName(getMineAppInfo(context)), true, R.drawable.ic_launcher);
            } else {
                Toaster.toast("新版本下载正在进行中，请到通知栏查看。");
            }
        }
    }

    @Override
    protected void netResume(Context context, NetworkInfo networkInfo, Object... params) {
        // Resumes only a download that was paused by a disconnect. Resetting errorCode to 0 keeps
        // later reconnects from adding the task again.
        if (mVersionInfo != null && mVersionInfo.errorCode == DownloadError.ERROR_NETWORK_DISCONNECTED.code) {
            mVersionInfo.errorCode = 0;
            // XX新版本下载已经恢复。
            Toaster.toast(getMineAppInfo(context).appName + "新版本下载已经恢复。");
            // mVersionInfo is still set, so the file name matches the one used for the first
            // attempt.
            Downloader.getInstance().addTask(context, mVersionInfo.rsurl, makeDownloadFileName(getMineAppInfo(context)), true, R.drawable.ic_launcher);
        }
    }

    /**
     * 更新器下载完成
     *
     * @param context
     * @param filepath 下载文件绝对路径
     */
    private void downloadCompleted(Context context, String filepath) {
        if (mVersionInfo != null) {
            // The path is stored before installApp and the notice, because the notice builds its
            // install intent from versionInfo.filepath.
            mVersionInfo.filepath = filepath;
            installApp(context, filepath);
            sendDownloadCompleteNotice(context, mVersionInfo);
            // Clearing the field allows a new download and makes hasDownload false for any later
            // callbacks for this URL.
            mVersionInfo = null;
        }
    }

    private void sendDownloadCompleteNotice(Context context, VersionInfo versionInfo) {
        if (versionInfo.packages != null) {

            try {
                // The hash of packages is used as the notification ID, so a later notice for the
                // same packages replaces the earlier one.
                int noticeID = versionInfo.packages.hashCode();
                Intent intent = DeviceUtil.getInstallIntent(versionInfo.filepath);
                String appName = getMineAppInfo(context).appName + versionInfo.versionName;
                String noticeText = appName + " 下载完成。";
                String noticeTitle = appName;
                String noticeDetail = "下载完成。";
                // Tapping the notification opens the install intent; the request code and flags
                // are both 0.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);// 创建PendingIntent对象,用于激活Activity
                Notification notification = new Notification();// 创建Notification对象
                notification.icon = R.drawable.ic_launcher;// 在系统状态栏显示的图标
                notification.defaults = Notification.DEFAULT_SOUND;// 在通知出现的时候，播放默认提示音
                // Removes the notice once it is tapped.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.tickerText = noticeText;// 滚动条显示的提示信息
                notification.setLatestEventInfo(context, noticeTitle, noticeDetail, contentIntent);// 设置通知的事件消息
                // 通知服务发出通知
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // 以packages的hash值作为通知ID
                manager.notify(noticeID, notification);
            } catch (Exception e) {
                Log.w("newVersion notify:", "warn:", e);
            }
        }
    }

    /**
     * 安装APK
     */
    private void installApp(Context context, String appFullPath) {
        // Installs only if the path is non-empty and points to an existing regular file; otherwise
        // it asks the user to download again.
        if (!TextUtils.isEmpty(appFullPath) && new File(appFullPath).isFile()) {
            DeviceUtil.installApp(context, Downloader.getInstance().getDownloadPath(context), appFullPath);
        } else {
            // "找不到"+XX+"新版本安装文件，请重新下载吧。""
            Toaster.toast("找不到" + getMineAppInfo(context).appName + "新版本安装文件，请重新下载吧。");
        }
    }

    /**
     * Only reached through hasDownload, so mVersionInfo is non-null here.
     */
    private void downloadError(Context context, int errorCode, String msg) {
        if (DownloadError.ERROR_NETWORK_DISCONNECTED.code == errorCode) {
            Toaster.toast("网络异常，请检查网络连接，" + getMineAppInfo(context).appName + "新版本下载任务暂停。");
            // Keeps mVersionInfo and records the disconnect code, which netResume checks before it
            // retries.
            mVersionInfo.errorCode = errorCode;
        } else {
            Toaster.toast(getMineAppInfo(context).appName + "新版本下载失败：" + msg);
            // Other errors drop the download, so downloadNewVersion can start a fresh one.
            mVersionInfo = null;
        }
    }

    private String makeDownloadFileName(InstalledAppInfo ownInstalledAppInfo) {
        // For example, with appName "Fit", a remote versionName of "2.0" during a download gives
        // "Fit2.0"; with no download and localVersion "1.5" it gives "Fit1.5".
        String version = mVersionInfo == null ? ownInstalledAppInfo.localVersion : mVersionInfo.versionName;
        return ownInstalledAppInfo.appName + version;
    }

    private boolean hasDownload(String url) {
        // Matches the callback URL against the active download; TextUtils.equals also accepts null
        // on either side.
        return mVersionInfo != null && TextUtils.equals(mVersionInfo.rsurl, url);
    }

    private InstalledAppInfo mAppInfo;
    private VersionInfo mVersionInfo;
    private IDownloadListener mDownloadListener;

    /**
     * Only onCompleted, onTaskExist, onFileExist and onError act, and each first checks that the
     * URL belongs to the active version download.
     */
    private IDownloadListener createDownloadListener() {
        return new IDownloadListener() {

            @Override
            public void onUpdateProgress(Context context, String downloadUrl, String fileAlias, float percentage, long completedCount, long totalSize, float speed, long remainTime) {

            }

            @Override
            public void onTaskStart(Context context, String downloadUrl, String saveFilePath) {
            }

            @Override
            public void onTaskRetry(Context context, String downloadUrl, int retryTimes) {
            }

            @Override
            public void onTaskDelete(Context context, String downloadUrl, String saveFilePath) {
            }

            @Override
            public void onTaskCancel(Context context, String downloadUrl, long completedCount, String filepath) {
            }

            @Override
            public void onTaskWaiting(String downloadUrl, boolean isInWaitingQueue) {

            }

            @Override
            public void onPrepareTaskUpdatedNotification(Context context, String downloadUrl, Notification notification) {

            }

            @Override
            public void onPrepareTaskCompletedNotification(Context context, String downloadUrl, String saveFilePath, Notification notification) {

            }

            @Override
            public void onCompleted(Context context, String downloadUrl, String fileAlias, String filePath) {
                //下载完成
                if (hasDownload(downloadUrl)) {
                    //xxx新版本下载完成。
                    Toaster.toast(getMineAppInfo(context).appName + "新版本下载完成。");
                    // Installs the APK, posts the notice and frees the controller for another
                    // download.
                    downloadCompleted(context, filePath);
                }
            }

            @Override
            public void onTaskAdded(Context context, String downloadUrl, String saveFilePath) {

            }

            @Override
            public void onTaskExist(Context context, String downloadUrl) {
                // The Downloader already holds this URL, so the user is only told that the
                // download is in progress.
                if (hasDownload(downloadUrl)) {
                    Toaster.toast("新版本下载正在进行中，请到通知栏查看。");
                }
            }

            @Override
            public void onFileExist(Context context, String downloadUrl, String saveFilePath) {
                //文件已存在，按下载完成处理
                if (hasDownload(downloadUrl)) {
                    Toaster.toast("新版本已经存在，无需重新下载。");
                    // An existing file is handled like a finished download: it is installed and
                    // the notice is posted.
                    downloadCompleted(context, saveFilePath);
                }

            }

            @Override
            public void onError(Context context, String downloadUrl, int errorCode, String msg) {
                // Errors from other downloads are ignored, so they cannot pause or clear this one.
                if (hasDownload(downloadUrl)) {
                    downloadError(context, errorCode, msg);
                }
            }

            @Override
            public void onWaitingTaskAutoStarted(String downloadUrl) {

            }

            @Override
            public void onRestoreData(Context context, String downloadUrl, int state) {
            }

            @Override
            public void onHasFreeThread() {

            }
        };
    }


}
