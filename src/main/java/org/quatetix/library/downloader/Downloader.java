/*
 * Runs HTTP downloads as a singleton: addTask checks the url against the running set and the
 * finished file, then starts a thread that streams the response into a .tmp file, reports progress
 * and renames the file on success. mRunningUrls is the state all threads share and allows one task
 * per url. Every event reaches mListeners through Runnables posted to the main-thread Handler.
 * Each url's notification uses url.hashCode() as its id, so progress, completion and error act on
 * one status-bar entry.
 */
package org.quatetix.library.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.quatetix.library.downloader.exception.DownloadError;
import org.quatetix.library.util.NetworkUtil;

/**
 * Downloads files over HTTP, one worker thread per task, into getDownloadPath(). A file is written
 * as "alias.tmp" and renamed to its alias when complete, so an existing alias file is a finished
 * download. Without a connected network a task ends with ERROR_NETWORK_DISCONNECTED. Progress is
 * reported at most every setUpdateProgressInterval ms and when the last byte has arrived.
 * Listener calls come on the main thread.
 */
public class Downloader {
    /**
     * Used for both the connect and the read timeout, in milliseconds; a timeout surfaces as an
     * IOException and so as ERROR_NETWORK_DISCONNECTED.
     */
    private static final int TIMEOUT = 15000;

    private static Downloader sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Copy-on-write, so the main-thread loops can iterate while registerListener adds from any
     * thread.
     */
    private final List<IDownloadListener> mListeners = new CopyOnWriteArrayList<IDownloadListener>();

    /**
     * Urls with a task in flight; add returning false is how addTask spots a duplicate, and every
     * path that ends a task removes its url again.
     */
    private final Set<String> mRunningUrls = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Volatile because worker threads read it on every chunk while setUpdateProgressInterval may
     * change it from another thread.
     */
    private volatile int mUpdateProgressInterval = 1000;

    private Downloader() {
    }

    public static synchronized Downloader getInstance() {
        if (sInstance == null) {
            sInstance = new Downloader();
        }
        return sInstance;
    }

    /**
     * Least time in milliseconds between two onUpdateProgress calls of one task.
     */
    public void setUpdateProgressInterval(int ms) {
        mUpdateProgressInterval = ms;
    }

    public void registerListener(IDownloadListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * The "download" folder under the app's external files dir (the cache dir when there is no
     * external storage), ending with a separator.
     */
    public String getDownloadPath(Context context) {
        // getExternalFilesDir returns null when shared storage is unavailable, which is the only
        // case where the cache dir is used.
        File dir = context.getExternalFilesDir("download");
        if (dir == null) {
            dir = new File(context.getCacheDir(), "download");
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /**
     * Downloads url into getDownloadPath() + fileAlias. With showNotification a progress
     * notification with the icon iconResId is kept in the status bar.
     */
    public void addTask(Context context, final String url, final String fileAlias, final boolean showNotification, final int iconResId) {
        final Context appContext = context.getApplicationContext();
        final String savePath = getDownloadPath(appContext) + fileAlias;
        // Set.add is the atomic claim: a second call with the same url gets false and only
        // onTaskExist is posted, even when fileAlias differs.
        if (!mRunningUrls.add(url)) {
            mHandler.post(new Callback() {
                @Override
                void call(IDownloadListener listener) {
                    listener.onTaskExist(appContext, url);
                }
            });
            return;
        }
        // The alias file appears only after a successful rename, so the url claim is released and
        // onFileExist posted without downloading.
        if (new File(savePath).isFile()) {
            mRunningUrls.remove(url);
            mHandler.post(new Callback() {
                @Override
                void call(IDownloadListener listener) {
                    listener.onFileExist(appContext, url, savePath);
                }
            });
            return;
        }
        // Posted from the caller's thread before the worker starts, so on the main thread
        // onTaskAdded comes before the worker's onTaskStart.
        mHandler.post(new Callback() {
            @Override
            void call(IDownloadListener listener) {
                listener.onTaskAdded(appContext, url, savePath);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(appContext, url, fileAlias, savePath, showNotification, iconResId);
            }
        }, "Downloader").start();
    }

    private void download(final Context context, final String url, final String fileAlias, final String savePath, final boolean showNotification, final int iconResId) {
        mHandler.post(new Callback() {
            @Override
            void call(IDownloadListener listener) {
                listener.onTaskStart(context, url, savePath);
            }
        });

        File tmpFile = new File(savePath + ".tmp");
        // Stays null only when the file opened, the server answered 200 and the stream was read to
        // its end; the first failure sets it.
        DownloadError error = null;
        OutputStream out = null;
        InputStream in = null;
        HttpURLConnection conn = null;
        try {
            out = new FileOutputStream(tmpFile);
        } catch (IOException e) {
            error = DownloadError.ERROR_FILE;
        }
        if (out != null) {
            try {
                // Thrown into the same catch as a failed connect or read, so a missing network, a
                // timeout and a failed write all end as ERROR_NETWORK_DISCONNECTED.
                if (!NetworkUtil.isNetworkConnected(context)) {
                    throw new IOException("Network Disconnected!");
                }
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                // Any status other than 200 gives ERROR_SERVER; the empty .tmp file is then
                // deleted below.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = DownloadError.ERROR_SERVER;
                } else {
                    // getContentLength gives -1 when the length is unknown; completed then never
                    // equals total, so reports come only from the interval and postProgress sends
                    // -1 values.
                    long total = conn.getContentLength();
                    in = conn.getInputStream();
                    byte[] buffer = new byte[8192];
                    long completed = 0;
                    long start = System.currentTimeMillis();
                    long lastUpdate = start;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        completed += count;
                        long now = System.currentTimeMillis();
                        // With the 1000 ms default, chunks arriving 300, 900 and 1200 ms after the
                        // last report give one report at 1200; the chunk that makes completed
                        // equal total reports at once, so 100% is sent for a known size.
                        if (now - lastUpdate >= mUpdateProgressInterval || completed == total) {
                            lastUpdate = now;
                            postProgress(context, url, fileAlias, completed, total, now - start, showNotification, iconResId);
                        }
                    }
                }
            } catch (IOException e) {
                error = DownloadError.ERROR_NETWORK_DISCONNECTED;
            } finally {
                close(in);
                close(out);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        // renameTo reports failure by returning false rather than throwing, and that is turned
        // into ERROR_FILE.
        if (error == null && !tmpFile.renameTo(new File(savePath))) {
            error = DownloadError.ERROR_FILE;
        }
        // Released before the result is posted, so a listener may add the same url again from
        // onError or onCompleted.
        mRunningUrls.remove(url);
        if (error != null) {
            // Removes the partial .tmp so a failed task leaves no bytes behind and the next
            // addTask starts from zero.
            tmpFile.delete();
            postError(context, url, error, showNotification);
        } else {
            postCompleted(context, url, fileAlias, savePath, showNotification, iconResId);
        }
    }

    private void postProgress(final Context context, final String url, final String fileAlias, final long completed, final long total, long elapsed, final boolean showNotification, final int iconResId) {
        // Example: 2,500,000 of 10,000,000 bytes after 5,000 ms gives 25%, speed 500,000 bytes/s
        // and remainTime 7,500,000 / 500,000 = 15 s; an unknown total gives -1 for percentage and
        // remainTime.
        final float percentage = total > 0 ? completed * 100f / total : -1;
        final float speed = elapsed > 0 ? completed * 1000f / elapsed : 0;
        final long remainTime = total > 0 && speed > 0 ? (long) ((total - completed) / speed) : -1;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (IDownloadListener listener : mListeners) {
                    listener.onUpdateProgress(context, url, fileAlias, percentage, completed, total, speed, remainTime);
                }
                if (showNotification) {
                    // A new Notification is built for each report, with an indeterminate bar when
                    // total is unknown; listeners may change it before it replaces the previous
                    // one under the same id.
                    Notification notification = new Notification.Builder(context)
                            .setSmallIcon(iconResId)
                            .setContentTitle(fileAlias)
                            .setContentText(total > 0 ? (int) percentage + "%" : "")
                            .setProgress(100, (int) percentage, total <= 0)
                            .setOngoing(true)
                            .build();
                    for (IDownloadListener listener : mListeners) {
                        listener.onPrepareTaskUpdatedNotification(context, url, notification);
                    }
                    getNotificationManager(context).notify(url.hashCode(), notification);
                }
            }
        });
    }

    private void postCompleted(final Context context, final String url, final String fileAlias, final String savePath, final boolean showNotification, final int iconResId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (showNotification) {
                    // This auto-cancel notification replaces the ongoing progress one under the
                    // same id, and onCompleted reaches listeners only after it is posted.
                    Notification notification = new Notification.Builder(context)
                            .setSmallIcon(iconResId)
                            .setContentTitle(fileAlias)
                            .setContentText("下载完成")
                            .setAutoCancel(true)
                            .build();
                    for (IDownloadListener listener : mListeners) {
                        listener.onPrepareTaskCompletedNotification(context, url, savePath, notification);
                    }
                    getNotificationManager(context).notify(url.hashCode(), notification);
                }
                for (IDownloadListener listener : mListeners) {
                    listener.onCompleted(context, url, fileAlias, savePath);
                }
            }
        });
    }

    private void postError(final Context context, final String url, final DownloadError error, final boolean showNotification) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (showNotification) {
                    getNotificationManager(context).cancel(url.hashCode());
                }
                for (IDownloadListener listener : mListeners) {
                    listener.onError(context, url, error.code, error.message);
                }
            }
        });
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Close failures are printed and swallowed, so closing out still runs after closing in fails
     * and the task's result is unchanged.
     */
    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls one listener method on every registered listener.
     */
    private abstract class Callback implements Runnable {
        /**
         * Subclasses name one listener call; run applies it to the listeners registered when the
         * main thread runs it, not when it was posted.
         */
        abstract void call(IDownloadListener listener);

        @Override
        public void run() {
            for (IDownloadListener listener : mListeners) {
                call(listener);
            }
        }
    }
}
