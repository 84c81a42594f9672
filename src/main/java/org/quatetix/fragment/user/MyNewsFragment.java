/*
 * Shows the "my messages" screen: a title, a back button that closes the fragment, and a tab pager
 * holding MyReleaseFragment and MyFitFragment that opens on the first of them.
 */
package org.quatetix.fragment.user;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.zalvovo.fitapp.R;

import org.quatetix.micorprovider.base.TabFragment;
import org.quatetix.views.FragmentPagerTabGroup;

public class MyNewsFragment extends TabFragment {

	private FragmentPagerTabGroup mTabGroup;

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_my_news;
	}

	@Override
	protected void onCreateContentView(View contentView,
			Bundle savedInstanceState) {
		initView(contentView);
	}

	private void initView(View view) {
		TextView title = (TextView) view.findViewById(R.id.title);
		Button back = (Button) view.findViewById(R.id.back);
		title.setText("我的消息");
		back.setVisibility(View.VISIBLE);

		ClickListener mListener = new ClickListener();
		back.setOnClickListener(mListener);
		mTabGroup = (FragmentPagerTabGroup) view.findViewById(R.id.user_about);
		mTabGroup.setupInFragment(this, 1, false);
		mTabGroup.addTab(MyReleaseFragment.class, null);
		mTabGroup.addTab(MyFitFragment.class, null);
		// A limit of 2 keeps both tab pages alive while switching, so neither reloads on return.
		mTabGroup.setPagerOffscreenPageLimit(2);
		// Tab 0 is MyReleaseFragment, the first one added.
		mTabGroup.setCurrentTab(0);
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.back:
				finishFragment();
				break;

			default:
				break;
			}
		}

	}

}
