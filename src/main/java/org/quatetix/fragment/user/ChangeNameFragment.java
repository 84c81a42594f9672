/*
 * Lets the user edit their nickname and send it to the server. The name field is prefilled from
 * the stored "nickName" preference. The save button gets its click handler only after the text
 * changes. Saving checks the network and the input, shows a progress dialog, and calls
 * UserController.changeName with the stored token. On a non-null reply the new nickname is written
 * back to preferences, broadcast under the "userNameChange" action, and the fragment closes. One
 * dialog field is shared by save and the listener callbacks; each of them dismisses the current
 * dialog before showing a new one or on finishing.
 */
package org.quatetix.fragment.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvovo.fitapp.R;

import org.quatetix.controller.UserController;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.library.util.NetworkUtil;
import org.quatetix.micorprovider.base.BaseFragment;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.serverapi.ChangeIconNameResponse;
import org.quatetix.until.DialogUtil;
import org.quatetix.until.NetWorkTipUtil;
import org.quatetix.until.OnclickUtils;
import org.quatetix.until.TDReporter;
import org.quatetix.web.ObtainListener;

/**
 * 更改昵称
 */
public class ChangeNameFragment extends BaseFragment {
	/**
	 * Progress dialog for the change request; save dismisses it before showing a new one, and
	 * every listener callback dismisses it.
	 */
	Dialog dialog;
	private String token;

	private ImageView mdeleteView;

	private AutoCompleteTextView nameTxt;

	private String name;

	private TextView save;


	ClickListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TDReporter.reportEventStart(getActivity(),R.string.change_name,R.string.person);
		View view = inflater.inflate(R.layout.change_name_fragment, null);
		// Falls back to an empty string when no token is stored; the value is passed to changeName
		// unchanged.
		token = SharePreferencePersistance.readString(getActivity(),
				"token", "");
		initView(view);
		return view;
	}

	private void initView(View view) {
		nameTxt = (AutoCompleteTextView) view
				.findViewById(R.id.name_txt);
		name = SharePreferencePersistance.readString(getActivity(),
				"nickName", "");
		// The stored nickname is set here, before the watcher is attached, so the prefill alone
		// does not enable saving.
		if (!TextUtils.isEmpty(name)) {
			nameTxt.setText(name);
		}
		save = (TextView) view.findViewById(R.id.right_setting);
		ImageView back = (ImageView) view.findViewById(R.id.left_setting);
		mdeleteView = (ImageView) view
				.findViewById(R.id.edittext_end_del);
		// The save view (right_setting) gets no listener in this method; only the watcher gives it
		// one, after a user edit.
		nameTxt.addTextChangedListener(createTextWatchListener());
		mListener = new ClickListener();
		back.setOnClickListener(mListener);
		mdeleteView.setOnClickListener(mListener);
	}

	private TextWatcher createTextWatchListener() {
		return new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			@SuppressLint("ResourceAsColor")
			public void afterTextChanged(Editable s) {
				String changeText = s.toString();
				// Any edit, even one that empties the field, turns save black and attaches the
				// click listener; repeated calls just set the same listener again.
				save.setTextColor(getResources().getColor(R.color.black));
				save.setOnClickListener(mListener);
				// The delete icon appears only while there is text to clear.
				if (changeText.length() > 0) {
					mdeleteView.setVisibility(View.VISIBLE);
				} else {
					mdeleteView.setVisibility(View.GONE);
				}
			}
		};
	}

	private void save() {
		if (!NetworkUtil.isNetworkConnected(getActivity())) {
			NetWorkTipUtil.showDialog(getActivity());
			return;
		} else {
			// Captured as final so the success callback stores and broadcasts exactly the text
			// that was sent.
			final String nick = nameTxt.getText().toString();
			// Empty input skips the request and shows the nameNotNull toast in the else branch.
			if (!TextUtils.isEmpty(nick)) {
				char[] array = nick.toCharArray();
				boolean hasNonSpace = false;
				// Looks for any character other than a space (code 32); for example "  " leaves
				// hasNonSpace false and is rejected, while " a" passes and is sent with its
				// leading space.
				for(int i=0; i<nick.toCharArray().length; i++){
					if(array[i] != 32){
						hasNonSpace = true;
						break;
					}
				}
				if(!hasNonSpace){
					Toast.makeText(getActivity(), "不能只输入空格", Toast.LENGTH_SHORT).show();
					return;
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				dialog = DialogUtil.showProgressBar(getActivity(), "");
				dialog.show();
				ObtainListener<ChangeIconNameResponse> listener = new ObtainListener<ChangeIconNameResponse>() {

					@Override
					public void onSucceed(Context context,
							ChangeIconNameResponse result) {
						if (result != null) {
							// A null activity means the fragment was detached during the request,
							// so nothing is stored or closed.
							if (getActivity() != null) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
								SharePreferencePersistance.write(getActivity(),
										"nickName", nick);
								// 发送广播
								sendNameChangeBroadcast(nick);
								finishFragment();
							}

						} else {
							// A null reply goes through onError with NOMORE_DATA, so the failure
							// message and dialog dismissal follow the same path as a server error.
							onError(getActivity(), ResultCode.NOMORE_DATA);
						}
					}

					@Override
					public void onFinished(Context context, ResultCode code) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}

					@Override
					public void onError(Context context, ResultCode code) {
						setLoadFailedMessage(code.errorMsg);
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						if (code.code == 3) {
						}
					}
				};
				UserController.getInstance().changeName(getActivity(), token,
						nick, listener);
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.nameNotNull_txt), Toast.LENGTH_SHORT)
						.show();
			}
		}

	}
	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.left_setting:

				finishFragment();
				break;
			case R.id.right_setting:
				// isFastDoubleClick filters repeated quick taps so a burst of clicks starts one
				// request.
				if (!OnclickUtils.isFastDoubleClick()) {
					save();
				}
				break;
			case R.id.edittext_end_del:
				// Clearing the text fires the watcher, which hides this delete icon again.
				nameTxt.setText("");
				break;
			default:
				break;
			}
		}

	}
	/**
	 * The new nickname travels both as the action name and as the "userNameChange" extra, for
	 * receivers registered elsewhere in the app.
	 */
	private void sendNameChangeBroadcast(String nick) {
		Intent intent = new Intent();
		intent.putExtra("userNameChange", nick);
		intent.setAction("userNameChange");
		this.getActivity().sendBroadcast(intent);
	}

}
