package org.quatetix.micorprovider.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.quatetix.micorprovider.R;

/**
 * Base of every screen. Screens are added on top of each other through the activity's
 * FragmentManager (see FragmentStarter); this class also owns an optional full-page loading view.
 */
public class BaseFragment extends Fragment {

	/**
	 * Kept from the activity, so finishFragment still works after this fragment has been popped.
	 */
	private FragmentManager mFragmentManager;

	private Object mParam;

	/** Container of the loading page, 0 while no page is wanted. */
	private int mLoadingContainerId;
	private View mLoadingPage;
	private boolean mLoadFailed;
	private String mFailedMessage;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mFragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A page asked for while the view was being built is shown now.
		updateLoadingPage();
	}

	/**
	 * Tags the fragment with its class's simple name.
	 */
	public void startFragment(Fragment fragment) {
		FragmentStarter.startFragment(mFragmentManager, fragment,
				fragment.getClass().getSimpleName(), null, true);
	}

	public void startFragment(Fragment fragment, String stackName, String tag) {
		FragmentStarter.startFragment(mFragmentManager, fragment, tag, stackName, true);
	}

	/**
	 * The last flag is accepted but not read.
	 */
	void startFragment(Fragment fragment, int containerViewId, Bundle args, String tag,
			String stackName, boolean addStack, boolean flag) {
		FragmentStarter.startFragment(mFragmentManager, fragment, containerViewId, args, tag,
				stackName, addStack);
	}

	/**
	 * Pops one back-stack entry per call.
	 */
	public void finishFragment() {
		FragmentStarter.finishFragment(mFragmentManager);
	}

	void finishFragment(String stackName) {
		FragmentStarter.finishFragment(mFragmentManager, stackName);
	}

	public void setParam(Object param) {
		mParam = param;
	}

	protected Object getParams() {
		return mParam;
	}

	/**
	 * Shows the loading page inside the given container of this fragment's view.
	 */
	protected void showLoadingPage(int containerViewId) {
		mLoadingContainerId = containerViewId;
		mLoadFailed = false;
		updateLoadingPage();
	}

	protected void closeLoadingPage() {
		if (mLoadingPage != null && mLoadingPage.getParent() != null) {
			((ViewGroup) mLoadingPage.getParent()).removeView(mLoadingPage);
		}
		mLoadingPage = null;
		mLoadingContainerId = 0;
	}

	/**
	 * Turns a shown loading page into its failed state; without a page the message is toasted,
	 * unless this screen is already closing.
	 */
	protected void setLoadFailedMessage(String message) {
		if (mLoadingContainerId != 0) {
			mLoadFailed = true;
			mFailedMessage = message;
			updateLoadingPage();
		} else if (isAdded() && !isRemoving() && !TextUtils.isEmpty(message)) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Called by the refresh button of the failed page.
	 */
	protected void onReload(Context context) {
		showLoadingPage(mLoadingContainerId);
	}

	private void updateLoadingPage() {
		View root = getView();
		if (root == null || mLoadingContainerId == 0) {
			return;
		}
		ViewGroup container = (ViewGroup) root.findViewById(mLoadingContainerId);
		if (mLoadingPage == null || mLoadingPage.getParent() != container) {
			mLoadingPage = LayoutInflater.from(getActivity()).inflate(
					R.layout.common_loading_layout, container, false);
			mLoadingPage.findViewById(R.id.refresh_btn).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onReload(getActivity());
						}
					});
			container.addView(mLoadingPage);
		}
		mLoadingPage.findViewById(R.id.loading_layout).setVisibility(
				mLoadFailed ? View.GONE : View.VISIBLE);
		mLoadingPage.findViewById(R.id.failed_layout).setVisibility(
				mLoadFailed ? View.VISIBLE : View.GONE);
		((TextView) mLoadingPage.findViewById(R.id.failed_message_text)).setText(mFailedMessage);
	}
}
