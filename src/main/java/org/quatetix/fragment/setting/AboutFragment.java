/*
 * Fragment screen that inflates the about layout, wires its back button to close the fragment and
 * fills a TextView with the about_code string followed by the installed package's versionName.
 */
package org.quatetix.fragment.setting;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.zalvovo.fitapp.R;

import org.quatetix.micorprovider.base.BaseFragment;

/**
 * Shows the app's version; the back button closes the screen.
 */
public class AboutFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout_ attributes on the root of R.layout.about are
		// not resolved against container.
		View view = inflater.inflate(R.layout.about, null);
		initView(view);
		return view;
	}

	private void initView(View view) {
		view.findViewById(R.id.left_setting).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});
		TextView versionCode = (TextView) view.findViewById(R.id.version_code);
		// A NameNotFoundException only prints its stack trace and leaves the TextView with
		// whatever text the layout gives it.
		try {
			String versionName = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
			versionCode.setText(getString(R.string.about_code) + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
