/*
 * Base fragment for tab pages: the subclass supplies a layout id and fills the inflated view in
 * onCreateContentView. The view is kept and returned on later onCreateView calls unless
 * isRetainContent returns false, in which case onDestroyView drops it.
 */
package org.quatetix.micorprovider.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class TabFragment extends BaseFragment {

	protected ViewGroup mContentView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mContentView == null || isRetainContent() == false) {
			mContentView = (ViewGroup) inflater.inflate(getLayoutResId(), null);

			onCreateContentView(mContentView, savedInstanceState);
		}
		return mContentView;
	}

	protected abstract void onCreateContentView(View contentView, Bundle savedInstanceState);

	protected abstract int getLayoutResId();

	protected boolean isRetainContent() {
		return true;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (!isRetainContent()) {
			mContentView = null;
		}
	}

	/**
	 * Empty by default; subclasses override it to react to tab changes.
	 */
	public void onTabChanged(int index) {

	}

}
