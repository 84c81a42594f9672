/*
 * Collects free-text feedback and sends it to TDReporter, either from the send text view or from
 * Enter in the edit box. Both routes go through commitFeedback, which checks the network, then
 * emptiness, then a five-character minimum on the trimmed text, and stops at the first failure
 * with a dialog or toast. On success it shows the thank-you toast, reports the text and closes the
 * fragment.
 */
package org.quatetix.fragment.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvovo.fitapp.R;

import java.util.HashMap;
import java.util.Map;

import org.quatetix.library.util.NetworkUtil;
import org.quatetix.micorprovider.base.BaseFragment;
import org.quatetix.until.NetWorkTipUtil;
import org.quatetix.until.TDReporter;

public class FeedbackFragment extends BaseFragment {
	private EditText editContent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Changes the host activity's window, not just this fragment, so the focused field is
		// panned into view above the keyboard.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); // 输入法
		View view = inflater.inflate(R.layout.fragment_feedback, null);
		initView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void initView(final View view) {
		ImageView back = (ImageView) view.findViewById(R.id.left_setting);
		TextView send = (TextView) view.findViewById(R.id.right_setting);
		ClickListener mListener = new ClickListener();
		back.setOnClickListener(mListener);
		send.setOnClickListener(mListener);

		editContent = (EditText) view.findViewById(R.id.feedback_edittext_content);
		editContent.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editContent.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on ACTION_DOWN so one press submits once; returning true consumes the
				// key so no newline is added.
				if (KeyEvent.KEYCODE_ENTER == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					commitFeedback(view);
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * view is used only for its context; callers pass either the root view or the send button.
	 */
	private void commitFeedback(View view) {
		if (!NetworkUtil.isNetworkConnected(getActivity())) {
			NetWorkTipUtil.showDialog(getActivity());
			return;
		}
		String content = editContent.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(getActivity(), "请填写反馈内容", Toast.LENGTH_SHORT).show();
			return;
		}
		// Length is counted after trimming, so "  abcd  " (4 characters) is rejected and "abcde"
		// (5) passes.
		if (TextUtils.isEmpty(content) || content.trim().length() < 5) {
			Toast.makeText(getActivity(), "内容不能小于5字。", Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(getActivity(), R.string.feed_back_successed, Toast.LENGTH_SHORT).show();

		// The report holds a single entry, keyed by the label string, whose value is the trimmed
		// text.
		Map<String, Object> contentMap = new HashMap<>();
		contentMap.put("内容：", content);
		TDReporter.feedBack(view.getContext(), contentMap);
		finishFragment();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private class ClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_setting:
				finishFragment();
				break;
			case R.id.right_setting:
				commitFeedback(v);
				break;
			default:
				break;
			}
		}
	}
}
