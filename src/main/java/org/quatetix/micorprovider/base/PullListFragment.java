/*
 * Base fragment for a pull-to-refresh, load-more XListView with an optional empty-state panel.
 * onCreateView inflates the layout once, sets this fragment as the list listener with both pulls
 * enabled, looks up the empty panel and its message text, then calls onCreateListView. Retained
 * content skips all of that on later calls. Clicks on the empty panel are routed to
 * onEmptyViewClick, which subclasses may override.
 */
package org.quatetix.micorprovider.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.quatetix.views.xlistview.XListView;
import org.quatetix.micorprovider.R;

public abstract class PullListFragment extends BaseFragment implements XListView.IXListViewListener {

	protected XListView mListView;
	private ViewGroup mContentView;
	private ViewGroup mLayoutEmptyView;
	private TextView mTvEmptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mContentView == null || isRetainContent() == false) {
			mContentView = (ViewGroup) inflater.inflate(getLayoutResId(), null);

			mListView = (XListView) mContentView.findViewById(getXListViewId());
			mListView.setXListViewListener(this);
			mListView.setPullRefreshEnable(true);
			mListView.setPullLoadEnable(true);

			mLayoutEmptyView = (ViewGroup) mContentView.findViewById(R.id.layout_empty_view);
			// The empty panel is optional in the layout; the click listener is only attached when
			// it is present.
			if (mLayoutEmptyView != null) {
				mLayoutEmptyView.setOnClickListener(createEmptyClickLitener());
			}
			mTvEmptyView = (TextView) mContentView.findViewById(R.id.tv_empty_message);

			onCreateListView(mContentView, mListView, savedInstanceState);
		}
		return mContentView;
	}

	private View.OnClickListener createEmptyClickLitener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onEmptyViewClick(v);
			}
		};
	}

	/**
	 * Empty by default; subclasses override it to handle taps on the empty panel.
	 */
	protected void onEmptyViewClick(View v) {

	}

	protected int getLayoutResId() {
		return R.layout.common_list_layout;
	}

	protected int getXListViewId() {
		return R.id.common_xlistview;
	}

	protected abstract void onCreateListView(View contentView, XListView listView,
			Bundle savedInstanceState);

	protected void showEmptyView(String message) {
		mLayoutEmptyView.setVisibility(View.VISIBLE);
		mTvEmptyView.setText(message);
	}

	/**
	 * Takes a string resource id and resolves it with getString before showing it.
	 */
	protected void showEmptyView(int message) {
		mLayoutEmptyView.setVisibility(View.VISIBLE);
		mTvEmptyView.setText(getString(message));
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

	protected void stopPullLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (!isRetainContent()) {
			mContentView = null;
		}
	}
}
