package org.quatetix.library.downloader;

import android.app.Notification;
import android.content.Context;

/**
 * Receives the events of the Downloader's tasks; all calls come on the main thread.
 */
public interface IDownloadListener {

    /**
     * @param percentage     0 to 100, -1 when the size is unknown
     * @param speed          bytes per second
     * @param remainTime     seconds left, -1 when unknown
     */
    void onUpdateProgress(Context context, String downloadUrl, String fileAlias, float percentage, long completedCount, long totalSize, float speed, long remainTime);

    void onTaskStart(Context context, String downloadUrl, String saveFilePath);

    void onTaskRetry(Context context, String downloadUrl, int retryTimes);

    void onTaskDelete(Context context, String downloadUrl, String saveFilePath);

    void onTaskCancel(Context context, String downloadUrl, long completedCount, String filepath);

    void onTaskWaiting(String downloadUrl, boolean isInWaitingQueue);

    /**
     * The progress notification is about to be shown; it may be changed here.
     */
    void onPrepareTaskUpdatedNotification(Context context, String downloadUrl, Notification notification);

    /**
     * The completed notification is about to be shown; it may be changed here.
     */
    void onPrepareTaskCompletedNotification(Context context, String downloadUrl, String saveFilePath, Notification notification);

    void onCompleted(Context context, String downloadUrl, String fileAlias, String filePath);

    void onTaskAdded(Context context, String downloadUrl, String saveFilePath);

    /**
     * The url is already being downloaded.
     */
    void onTaskExist(Context context, String downloadUrl);

    /**
     * The file is already downloaded completely.
     */
    void onFileExist(Context context, String downloadUrl, String saveFilePath);

    /**
     * @param errorCode a DownloadError code
     */
    void onError(Context context, String downloadUrl, int errorCode, String msg);

    void onWaitingTaskAutoStarted(String downloadUrl);

    void onRestoreData(Context context, String downloadUrl, int state);

    void onHasFreeThread();
}
