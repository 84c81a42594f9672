/*
 * Static helpers that build a screen fragment and ask a given BaseFragment to start it, so callers
 * never construct fragments themselves. Home, login and location use the three-argument
 * startFragment, with null as the second argument and a fixed string as the third. Every other
 * screen uses the one-argument form. The two photo screens get their DataInfo through setParam
 * before they are started. The class is final and keeps no state.
 */
package org.quatetix.fragment;

import cn.zalvovo.fitapp.HomeFragment;
import cn.zalvovo.fitapp.LocationFragment;
import cn.zalvovo.fitapp.TakePhotoFragment;

import org.quatetix.entity.DataInfo;
import org.quatetix.fragment.photographic.PhotographicFragment;
import org.quatetix.fragment.setting.AboutFragment;
import org.quatetix.fragment.setting.FeedbackFragment;
import org.quatetix.fragment.setting.SettingFragment;
import org.quatetix.fragment.user.ChangeNameFragment;
import org.quatetix.fragment.user.LoginFragment;
import org.quatetix.fragment.user.MyFitFragment;
import org.quatetix.fragment.user.MyNewsFragment;
import org.quatetix.fragment.user.MyNewsPhotoFragment;
import org.quatetix.fragment.user.MyReleaseFragment;
import org.quatetix.micorprovider.base.BaseFragment;

public final class FragmentStarter {

	public static void startHomeFragment(BaseFragment target) {
		// The "home" string is handed to BaseFragment.startFragment; what it does there is decided
		// by that method.
		target.startFragment(new HomeFragment(), null, "home");
	}

	public static void startPhotographicFragment(BaseFragment target,
			DataInfo photo) {
		PhotographicFragment photographicFragmentFragment = new PhotographicFragment();
		// setParam must run before startFragment so the fragment already holds its item when it is
		// handed over.
		photographicFragmentFragment.setParam(photo);
		target.startFragment(photographicFragmentFragment);
	}
	public static void startMyNewsPhotoFragment(BaseFragment target,
			DataInfo photo) {
		MyNewsPhotoFragment newsPhotoFragmentFragment = new MyNewsPhotoFragment();
		// Same order as the photographic screen: the item is set first, then the fragment is
		// started.
		newsPhotoFragmentFragment.setParam(photo);
		target.startFragment(newsPhotoFragmentFragment);
	}
	public static void startSettingFragment(BaseFragment target) {
		target.startFragment(new SettingFragment());
	}
	
	public static void startMyNewsFragment(BaseFragment target) {
		target.startFragment(new MyNewsFragment());
	}
	
	public static void startAboutFragment(BaseFragment target) {
		target.startFragment(new AboutFragment());
	}
	public static void startFeedbackFragment(BaseFragment target) {
		target.startFragment(new FeedbackFragment());
	}
	public static void startReleaseFragment(BaseFragment target) {
		target.startFragment(new MyReleaseFragment());
	}
	public static void startFitFragment(BaseFragment target) {
		target.startFragment(new MyFitFragment());
	}
	public static void startLoginFragment(BaseFragment target) {
		// Like home, login is started with a null second argument and its own string.
		target.startFragment(new LoginFragment(), null,"login");
	}
	public static void startLocationFragment(BaseFragment target) {
		target.startFragment(new LocationFragment(), null,"location");
	}
	public static void startChangeNameFragment(BaseFragment target) {
		target.startFragment(new ChangeNameFragment());
	}
	
	public static void startTakePhotoFragment(BaseFragment target) {
		target.startFragment(new TakePhotoFragment());
	}
	

}
