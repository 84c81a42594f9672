/*
 * Shows a cancelable error-type SweetAlertDialog whose title is the noNetWorkTip string resource.
 */
package org.quatetix.until;

import android.content.Context;

import cn.zalvovo.fitapp.R;

import org.quatetix.views.xalterdialog.SweetAlertDialog;

public class NetWorkTipUtil {

	public static void showDialog(Context context) {
		SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
		dialog.setTitleText(context.getResources().getString(R.string.noNetWorkTip));
		dialog.setCancelable(true);
		dialog.show();
	}
}
