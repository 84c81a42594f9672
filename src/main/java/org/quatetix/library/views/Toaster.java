package org.quatetix.library.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows short toasts in a custom layout from any thread. init() must run first; after destory()
 * toast() does nothing.
 */
public class Toaster {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static Context sContext;
    private static int sLayoutResId;
    private static int sTextViewId;

    /**
     * Keeps the application context, the toast layout and the id of the TextView in it that shows
     * the text.
     */
    public static void init(Context context, int layoutResId, int textViewId) {
        sContext = context.getApplicationContext();
        sLayoutResId = layoutResId;
        sTextViewId = textViewId;
    }

    public static void destory() {
        sContext = null;
        sLayoutResId = 0;
        sTextViewId = 0;
    }

    /**
     * Shows text for Toast.LENGTH_SHORT; posted to the main thread when called from another one.
     */
    public static void toast(final String text) {
        final Context context = sContext;
        if (context == null) {
            return;
        }
        final int layoutResId = sLayoutResId;
        final int textViewId = sTextViewId;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show(context, layoutResId, textViewId, text);
        } else {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(context, layoutResId, textViewId, text);
                }
            });
        }
    }

    private static void show(Context context, int layoutResId, int textViewId, String text) {
        View view = LayoutInflater.from(context).inflate(layoutResId, null);
        ((TextView) view.findViewById(textViewId)).setText(text);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
