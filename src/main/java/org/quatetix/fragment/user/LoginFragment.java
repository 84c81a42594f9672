/*
 * Signs the user in through WeChat or Sina Weibo using ShareSDK, then registers that identity with
 * the app server. A button click picks the platform. authorize drops any earlier authorization,
 * registers this fragment as the platform listener, starts authorization and shows a progress
 * dialog. onComplete reads the user id, icon and name from the platform's database and passes them
 * to obtainData. Its UserController.login reply stores token, nickname and avatar path in
 * preferences and sends the "cn.zalvovo.login" broadcast. Every step shares one dialog field and
 * dismisses the current dialog before showing another or when it finishes, cancels, fails or
 * resumes.
 */
package org.quatetix.fragment.user;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvovo.fitapp.R;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.quatetix.controller.UserController;
import org.quatetix.entity.AppConstant;
import org.quatetix.fragment.FragmentStarter;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.library.util.NetworkUtil;
import org.quatetix.micorprovider.base.BaseFragment;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.serverapi.LoginResponse;
import org.quatetix.until.DialogUtil;
import org.quatetix.until.NetWorkTipUtil;
import org.quatetix.until.OnclickUtils;
import org.quatetix.until.TDReporter;
import org.quatetix.web.ObtainListener;

public class LoginFragment extends BaseFragment implements PlatformActionListener {
	/**
	 * Single progress dialog shared by authorize, the platform callbacks and the server login
	 * listener.
	 */
	private Dialog dialog;
	/**
	 * Static, so the last platform profile read in onComplete is shared by every instance of this
	 * fragment.
	 */
	private static String userId;
	private static String userIcon;
	private static String nickName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, null);
		ShareSDK.initSDK(getActivity());
		initView(view);
		return view;
	}

	private void initView(View view) {
		ClickListener mListener = new ClickListener();
		String weiboLogin = SharePreferencePersistance.readString(getActivity(), "weiboLogin", "");
		// The Weibo entry is made visible and wired only when the "weiboLogin" preference is
		// exactly "1"; otherwise it gets no listener.
		if(weiboLogin.equals("1")){
			LinearLayout sina = (LinearLayout) view.findViewById(R.id.sina);
			sina.setVisibility(View.VISIBLE);
			sina.setOnClickListener(mListener);
		}
		LinearLayout wechat = (LinearLayout) view.findViewById(R.id.wechat);
		TextView noLogin = (TextView) view.findViewById(R.id.no_login);		
		wechat.setOnClickListener(mListener);
		noLogin.setOnClickListener(mListener);

	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.wechat:
				TDReporter.reportEventStart(getActivity(),R.string.login, R.string.wechat);
				if(!OnclickUtils.isFastDoubleClick()){
					// WeChat login starts only if the "com.tencent.mm" package is among the
					// installed apps; otherwise a toast is shown.
					if(isAvilible(getActivity(),"com.tencent.mm")){
						LoginWechat();
					}else{
						Toast.makeText(getActivity(), "请先安装微信", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.sina:
				TDReporter.reportEventStart(getActivity(),R.string.login, R.string.sina);
				if(!OnclickUtils.isFastDoubleClick()){
					LoginSina();
				}
				break;
			case R.id.no_login:
				// Skipping login: with no fragment tagged "home" this one simply closes, otherwise
				// FragmentStarter opens the home fragment.
				Fragment homeFragment = getFragmentManager().findFragmentByTag("home");
				if(homeFragment==null){
					finishFragment();	
				}else{
					FragmentStarter.startHomeFragment(LoginFragment.this);
				}
				break;
			default:
				break;
			}
		}

	}

	private void LoginSina() {
		Platform plat = ShareSDK.getPlatform(SinaWeibo.NAME);
		authorize(plat, "weibo");
	}

	private void LoginWechat() {
		Platform plat = ShareSDK.getPlatform(Wechat.NAME);
		authorize(plat, "wechat");
	}

	private void authorize(Platform plat, String userSource) {
		if (!NetworkUtil.isNetworkConnected(getActivity())) {
			NetWorkTipUtil.showDialog(getActivity());
			return;

		} else {
			// A still-valid authorization is removed first, so each login authorizes afresh and
			// onComplete receives current profile data.
			if (plat.isAuthValid()) {
				plat.removeAccount(true);
			}
			// The listener and SSO setting are applied before authorize so the result reaches this
			// fragment's onComplete, onCancel or onError.
			plat.setPlatformActionListener(this);
			plat.SSOSetting(true);
			plat.authorize();
			// Any previous dialog is dismissed before the field is replaced, so only one dialog is
			// referenced at a time.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = DialogUtil.showProgressBar(getActivity(), "");
			dialog.show();
		}
	}

	@Override
	public void onCancel(Platform arg0, int arg1) {
		Log.e("13", "onCancel");
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void onComplete(final Platform platform, int event, HashMap<String, Object> data) {
		Log.e("13", "onComplete");
		// The dialog calls are posted to the UI thread, so they run there whichever thread
		// delivers this callback; the profile reading below continues on the calling thread.
		getActivity().runOnUiThread(new Runnable() {  
			  
		    public void run()  
		    {  
		    	if (dialog != null && dialog.isShowing()) {
		    		dialog.dismiss();
		    	}
		    	dialog = DialogUtil.showProgressBar(getActivity(), "");
		    	dialog.show();
		    }  
		});  
		// Stays null for any platform other than WeChat and Weibo, and that null is passed on as
		// the source.
		String ComeFrom = null;
		if (Wechat.NAME.equals(platform.getName())) {
			ComeFrom = "wechat";
		} else if (SinaWeibo.NAME.equals(platform.getName())) {
			ComeFrom = "weibo";
		}
		PlatformDb platDB = platform.getDb();// 获取平台数据DB
		userId = platDB.getUserId();
		userIcon = platDB.getUserIcon();
		nickName = platDB.getUserName();
		// The platform user id is passed as the userName argument of the server login.
		obtainData(userId, nickName, userIcon, ComeFrom);
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		Log.e("13", "onError:" + arg1);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		arg2.printStackTrace();
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the fragment resumes, for example after the external sign-in app returns, any
		// spinner left from authorization is cleared.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public void obtainData(String userName, String nickname, String avatar,
			String comefrom) {
		ObtainListener<LoginResponse> listener = new ObtainListener<LoginResponse>() {
			@Override
			public void onSucceed(Context context, LoginResponse result) {
				if (getActivity() != null) {
					if (result != null) {
						// Each value is written only when non-empty, so an empty field in the
						// reply keeps the previously stored value.
						if (!TextUtils.isEmpty(result.token))
							SharePreferencePersistance.write(getActivity(),
									"token", result.token);
						if (!TextUtils.isEmpty(result.nickname))
							SharePreferencePersistance.write(getActivity(),
									"nickName", result.nickname);
						String userIcon = result.avatar;
						if (!TextUtils.isEmpty(userIcon))
							SharePreferencePersistance.write(getActivity(),
									"userIconPath", userIcon);
						// 发送广播
						sendLoginBroadcast(getActivity());
					} else {
						// A null reply is reported as a NOMORE_DATA error, and the fragment still
						// closes afterwards.
						onError(getActivity(), ResultCode.NOMORE_DATA);
					}
					finishFragment();
				}
			}

			@Override
			public void onError(Context context, ResultCode code) {
				// showStatus toasts a message looked up for the code only when AppConstant has
				// one; the server's own message is then set as the load-failed text.
				showStatus(code.code);
				if (code.code == -1) {
					finishFragment();
					finishFragment();
				}
				setLoadFailedMessage(code.errorMsg);
			}

			@Override
			public void onFinished(Context context, ResultCode code) {
				// Dismissal is left to onFinished, so it runs after success or failure alike.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		};
		UserController.getInstance().login(getActivity(), userName, nickname,
				avatar, comefrom, listener);
	}

	private void showStatus(int resultCode) {
		String errorMsg = AppConstant.getErrorMsg(resultCode);
		if (!TextUtils.isEmpty(errorMsg)) {
			Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
		}
	}
	private void sendLoginBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setAction("cn.zalvovo.login");
		context.sendBroadcast(intent);
	}

	/**
	 * Collects the package names of all installed apps and checks whether packageName is among
	 * them; a null package list yields false.
	 */
	private boolean isAvilible(Context context, String packageName){
		//获取packagemanager
		final PackageManager packageManager = context.getPackageManager();
		//获取所有已安装程序的包信息
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		//用于存储所有已安装程序的包名
		List<String> packageNames = new ArrayList<String>();
		//逐一取出包名，存入packageNames中
		if(packageInfos != null){
			for(int i = 0; i < packageInfos.size(); i++){
				String packName = packageInfos.get(i).packageName;
				packageNames.add(packName);
			}
		}
		//判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
		return packageNames.contains(packageName);
	}
	
	
}
