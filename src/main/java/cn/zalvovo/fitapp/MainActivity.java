/*
 * Hosts the app's fragments behind a welcome layout that is shown for DELAY ms, faded out, and
 * then replaced by a HomeFragment. That fragment is added under its tag in R.id.main, or reused if
 * the manager already holds it. The back key is first offered to one weakly held
 * OnBackPressedListener. If the listener declines and the back stack is empty, a first press only
 * shows a toast, and a second press within DELAY ms lets the activity close. Configuration changes
 * are forwarded to every fragment the manager reports.
 */
package cn.zalvovo.fitapp;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;

import org.quatetix.library.views.Toaster;
import org.quatetix.until.ImageHelper;
import org.quatetix.until.TDReporter;

public class MainActivity extends FragmentActivity {

	/**
	 * Returning true marks the press as handled, which stops onKeyDown from going further.
	 */
	public interface OnBackPressedListener {
		public boolean onBackPressed();
	}

	/**
	 * Milliseconds used both for the welcome delay and for the window in which a second back press
	 * exits.
	 */
	private static final long DELAY = 2000;
	private boolean isPressedBack = false;
	/**
	 * Message 0 is posted DELAY ms after a back press and clears the flag, so the next press warns
	 * again.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isPressedBack = false;
		}
	};

	private WeakReference<OnBackPressedListener> mBackPressListenerRef;
	private ViewGroup mWelcomeLayout;
	private HomeFragment mHomeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The image and toast helpers are set up with the application context before the layout is
		// inflated.
		ImageHelper.init(getApplicationContext());
		Toaster.init(getApplicationContext(), R.layout.toast,
				android.R.id.message);
		setContentView(R.layout.activity_main);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TDReporter.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TDReporter.onPause(this);
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passes this activity to the ApplicationStarter singleton on teardown.
		ApplicationStarter.getInstance().destroy(this);
	}

	private void init() {
		TextView welcome_fal = ((TextView) findViewById(R.id.welcome_fal));
		welcome_fal.setText("@welcome.example");
		mWelcomeLayout = ((ViewGroup) findViewById(R.id.welcome_layout));
		// The isFinishing check skips the fade and the fragment setup if the activity is closing
		// within the delay.
		new android.os.Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isFinishing()) {
					closeWelcomePage(new AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							startMainFragment();
						}
					});
				}
			}
		}, DELAY);
	}

	private void startMainFragment() {
		mWelcomeLayout.setVisibility(View.GONE);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation the manager may already hold HomeFragment under its tag, so it is
		// reused rather than adding a second copy.
		Fragment fragment = fm
				.findFragmentByTag(HomeFragment.FRAGMENT_TAG);
		if (fragment != null) {
			mHomeFragment = (HomeFragment) fragment;
		} else {
			mHomeFragment = new HomeFragment();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.add(R.id.main,
					mHomeFragment, HomeFragment.FRAGMENT_TAG);
			// Allowing state loss lets the commit go through even if the animation ends after
			// state was saved. executePendingTransactions then applies it right away.
			transaction.commitAllowingStateLoss();
			fm.executePendingTransactions();
		}
	}

	private void closeWelcomePage(AnimationListener listener) {
		Animation closeWelcomeAnimation = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		closeWelcomeAnimation.setAnimationListener(listener);
		// The layout is set GONE before the fade is started. startMainFragment runs from the
		// animation's end callback.
		mWelcomeLayout.setVisibility(View.GONE);
		mWelcomeLayout.startAnimation(closeWelcomeAnimation);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mBackPressListenerRef != null
					&& mBackPressListenerRef.get() != null
					&& mBackPressListenerRef.get().onBackPressed()) {
				return true;
			}
			FragmentManager fm = getSupportFragmentManager();
			int stackCount = fm.getBackStackEntryCount();
			if (stackCount == 0) {
				// Each press restarts the timer. Presses at 0 s and 1.5 s exit; presses at 0 s and
				// 3 s show the toast twice.
				mHandler.removeMessages(0);
				mHandler.sendEmptyMessageDelayed(0, DELAY);
				if (!isPressedBack) {
					isPressedBack = true;
					String exitString = getString(R.string.back_confirm_text);
					Toast.makeText(this, exitString, Toast.LENGTH_SHORT).show();
					return true;
				}
			}
		}
		// A second press inside the window, or any press with fragments on the back stack, reaches
		// the default handling.
		return super.onKeyDown(keyCode, event);
	}

	public void setBackPressListener(OnBackPressedListener listener) {
		// Only the latest listener is kept, and the weak reference does not keep it reachable.
		mBackPressListenerRef = new WeakReference<OnBackPressedListener>(
				listener);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// Sets or clears only the translucent status bit, leaving the other window flags as they
		// were.
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragmentList = fm.getFragments();
		// Each fragment the manager lists is told about the new configuration.
		for (Fragment fr : fragmentList) {
			fr.onConfigurationChanged(newConfig);
		}
	}
}
