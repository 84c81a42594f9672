/*
 * Inflates a progress layout, puts the caller's message into its text view and wraps it in a
 * title-less dialog that is returned without being shown.
 */
package org.quatetix.until;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.zalvovo.fitapp.R;

public class DialogUtil {

	/**
	 * Builds a progress dialog showing the message; the caller shows and dismisses it.
	 */
	public static Dialog showProgressBar(Context context, String msg) {
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_progressbar, null);
		((TextView) view.findViewById(R.id.tv_dialog_progress_content)).setText(msg);
		Dialog dialog = new Dialog(context);
		// Must come before setContentView, since requesting a window feature after content has
		// been added throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		return dialog;
	}
}
