package org.quatetix.library.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Object-based async task. doInBackground runs on a shared worker pool, onProgressUpdate and
 * onPostExecute on the main thread. Unlike android.os.AsyncTask, one instance may be executed any
 * number of times, also while an earlier run is still going; each run gets its own params.
 */
public abstract class PlusAsyncTask {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "PlusAsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public abstract Object doInBackground(Object... params);

    /**
     * Main thread; result is what doInBackground returned, taskId the id given to execute.
     */
    public void onPostExecute(Object result, String taskId) {
    }

    /**
     * Main thread; values are those given to publishProgress.
     */
    public void onProgressUpdate(Object... values) {
    }

    protected void publishProgress(final Object... values) {
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    public void execute() {
        execute(null, new Object[0]);
    }

    /**
     * doInBackground receives only params; taskId comes back in onPostExecute.
     */
    public void execute(final String taskId, final Object... params) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground(params);
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result, taskId);
                    }
                });
            }
        });
    }
}
