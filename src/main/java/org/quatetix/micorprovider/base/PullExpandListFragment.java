/*
 * Base fragment for pull-to-refresh, load-more expandable lists: onCreateView inflates a layout,
 * sets this fragment as the XExpandListView listener with both pulls enabled, then hands the list
 * to the subclass hook. The inflated view is kept across view recreation unless isRetainContent
 * returns false.
 */
package org.quatetix.micorprovider.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.quatetix.library.views.list.xlistview.XExpandListView;
import org.quatetix.micorprovider.R;

public abstract class PullExpandListFragment extends BaseFragment implements
		XExpandListView.IXExpandListViewListener {

	protected XExpandListView mExpandListView;
	private ViewGroup mContentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When content is retained, a later onCreateView returns the same view without calling
		// onCreateExpandListView again.
		if (mContentView == null || isRetainContent() == false) {
			mContentView = (ViewGroup) inflater.inflate(getLayoutResId(), null);

			mExpandListView = (XExpandListView) mContentView.findViewById(getXListViewId());
			mExpandListView.setXListViewListener(this);
			mExpandListView.setPullRefreshEnable(true);
			mExpandListView.setPullLoadEnable(true);
			onCreateExpandListView(mContentView, mExpandListView, savedInstanceState);
		}

		return mContentView;
	}

	protected int getLayoutResId() {
		return R.layout.common_expand_list_layout;
	}

	protected int getXListViewId() {
		return R.id.common_xexpandlistview;
	}

	protected boolean isRetainContent() {
		return true;
	}

	protected abstract void onCreateExpandListView(View contentView, XExpandListView expandListView,
			Bundle savedInstanceState);

	protected void setLoadMoreEnable(boolean enable) {
		mExpandListView.setPullLoadEnable(enable);
	}

	/**
	 * Ends both the refresh and the load-more state, so it can be called after either kind of
	 * request completes.
	 */
	protected void stopPullLoad() {
		mExpandListView.stopRefresh();
		mExpandListView.stopLoadMore();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (!isRetainContent()) {
			mContentView = null;
		}
	}
}
