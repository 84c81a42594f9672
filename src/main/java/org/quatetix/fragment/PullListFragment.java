package org.quatetix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zalvovo.fitapp.R;

import org.quatetix.micorprovider.base.BaseFragment;
import org.quatetix.views.xlistview.XListView;

/**
 * Abstract base for list screens built on an XListView. onCreateView inflates the layout,
 * registers this fragment as the list's listener with pull-to-refresh on and load-more off, finds
 * the empty-state views, and then calls the subclass's onCreateListView. By default the inflated
 * view is kept when the view is destroyed and returned again on the next onCreateView, so that
 * setup runs once. Subclasses that return false from isRetainContent get a fresh view each time.
 * Subclasses drive loading through setLoadMoreEnable, stopPullLoad and the empty-view helpers.
 */
public abstract class PullListFragment extends BaseFragment implements
		XListView.IXListViewListener {
	protected XListView mListView;
	private ViewGroup mContentView;
	private ViewGroup mLayoutEmptyView;
	private TextView mTvEmptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When a view is cached and retention is on, the same view is returned and
		// onCreateListView is not called again.
		if (mContentView == null || !isRetainContent()) {
			mContentView = (ViewGroup) inflater
					.inflate(getLayoutResId(), null);
			// The layout from getLayoutResId must contain an XListView with the id from
			// getXListViewId, or the cast or the next call fails.
			mListView = (XListView) mContentView.findViewById(getXListViewId());
			mListView.setXListViewListener(this);
			mListView.setPullRefreshEnable(true);
			// Load-more starts off; subclasses turn it on through setLoadMoreEnable.
			mListView.setPullLoadEnable(false);
			mLayoutEmptyView = (ViewGroup) mContentView
					.findViewById(R.id.layout_empty_view);
			// The click listener is set only if the layout has the empty view. The showEmptyView
			// and hideEmptyView helpers do not check for it, so any layout used with them must
			// contain both empty-state ids.
			if (mLayoutEmptyView != null) {
				mLayoutEmptyView.setOnClickListener(createEmptyClickLitener());
			}
			mTvEmptyView = (TextView) mContentView
					.findViewById(R.id.tv_empty_message);
			onCreateListView(mContentView, mListView, savedInstanceState);
		}
		return mContentView;
	}

	/**
	 * Sends clicks to the onEmptyViewClick hook, so subclasses override the hook and not the
	 * listener.
	 */
	private android.view.View.OnClickListener createEmptyClickLitener() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onEmptyViewClick(v);
			}
		};
	}

	/**
	 * Does nothing by default; subclasses override it, for example to retry a load.
	 */
	protected void onEmptyViewClick(View view) {
	}

	/**
	 * 
	 * @param rootView
	 *            根视图
	 * @param listView
	 *            XListView
	 * @param savedInstanceState
	 *            参数
	 */
	protected abstract void onCreateListView(View rootView,
			XListView listView, Bundle savedInstanceState);

	/**
	 * 根视图布局
	 */
	protected int getLayoutResId() {
		return R.layout.common_list_layout;
	}

	/**
	 * XListView id
	 */
	protected int getXListViewId() {
		return R.id.common_xlistview;
	}

	protected void showEmptyView(String message) {
		mLayoutEmptyView.setVisibility(View.VISIBLE);
		mTvEmptyView.setText(message);
	}

	protected void showEmptyView(int resId) {
		mLayoutEmptyView.setVisibility(View.VISIBLE);
		mTvEmptyView.setText(getString(resId));
	}

	protected void hideEmptyView() {
		mLayoutEmptyView.setVisibility(View.GONE);
	}

	protected boolean isRetainContent() {
		return true;
	}

	protected void setLoadMoreEnable(boolean enable) {
		mListView.setPullLoadEnable(enable);
	}

	/**
	 * Ends both the refresh state and the load-more state at once, so the same call fits after
	 * either kind of load.
	 */
	protected void stopPullLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cached view is dropped only when retention is off, which forces the next
		// onCreateView to inflate a new one.
		if (!isRetainContent()) {
			mContentView = null;
		}
	}
}
