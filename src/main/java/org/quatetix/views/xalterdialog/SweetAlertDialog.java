/*
 * Builds a borderless dialog from the alert_dialog layout, with an error frame shown only for
 * ERROR_TYPE and an OK button that dismisses it. The title may be set before or after the dialog
 * is created, because onCreate applies the stored text once the title view exists.
 */
package org.quatetix.views.xalterdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.zalvovo.fitapp.R;

/**
 * Small alert: an icon for the alert type, a title and an OK button that dismisses it.
 */
public class SweetAlertDialog extends Dialog {

    public static final int ERROR_TYPE = 1;

    private final int mAlertType;

    private String mTitleText;

    private TextView mTitleView;

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        mAlertType = alertType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to run before setContentView, so this call must
        // stay ahead of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.alert_dialog);
        mTitleView = (TextView) findViewById(R.id.title_text);
        findViewById(R.id.error_frame).setVisibility(
                mAlertType == ERROR_TYPE ? View.VISIBLE : View.GONE);
        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Applies a title set before onCreate; until now mTitleView was null, so setTitleText
        // could only store the text.
        setTitleText(mTitleText);
    }

    public SweetAlertDialog setTitleText(String text) {
        mTitleText = text;
        if (mTitleView != null && text != null) {
            mTitleView.setText(text);
        }
        return this;
    }
}
