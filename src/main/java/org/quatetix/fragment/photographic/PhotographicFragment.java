/*
 * Shows a picker with three buttons that each record a choice in shared preferences and then open
 * the take-photo screen through FragmentStarter. The DataInfo passed in as the fragment's params
 * supplies the picture path and pid for btn_shangheti and btn_xiaheti, while btn_newcamera needs
 * no data. Every button click is reported to TDReporter first, and a tap elsewhere on the root
 * view closes the fragment.
 */
package org.quatetix.fragment.photographic;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import cn.zalvovo.fitapp.R;

import org.quatetix.entity.DataInfo;
import org.quatetix.fragment.FragmentStarter;
import org.quatetix.micorprovider.base.BaseFragment;
import org.quatetix.until.SharedPreferencesUtil;
import org.quatetix.until.TDReporter;

/**
 * 拍照首页
 * 
 */
public class PhotographicFragment extends BaseFragment{

	private DataInfo mDataInfo;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photographic, container,
				false);
		// May be null; the two picture buttons then only report their event and stay on this
		// screen.
		mDataInfo = (DataInfo)getParams();
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		// The buttons consume their own clicks through mOnclickListener, so only taps outside them
		// reach this listener.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishFragment();
			}
		});
		view.findViewById(R.id.btn_shangheti).setOnClickListener(mOnclickListener);
		view.findViewById(R.id.btn_newcamera).setOnClickListener(mOnclickListener);
		view.findViewById(R.id.btn_xiaheti).setOnClickListener(mOnclickListener);
	}

	private OnClickListener mOnclickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_shangheti:
				TDReporter.reportEventStart(getActivity(), R.string.shanght, R.string.shanght);
				if (mDataInfo != null) {
					// Needs pictureList to hold at least two entries; btn_xiaheti does the same
					// with index 0 and direct 0 instead of index 1 and direct 2.
					String bottomUrl = mDataInfo.pictureList.get(1).path;
					SharedPreferencesUtil.saveDirect(getActivity(), "direct", 2);
					SharedPreferencesUtil.saveDirectUrl(getActivity(),"DirectUrl", bottomUrl);
					SharedPreferencesUtil.saveDirect(getActivity(), "pid", mDataInfo.pictureList.get(1).pid);
					FragmentStarter.startTakePhotoFragment(PhotographicFragment.this);
				}
				break;
			case R.id.btn_newcamera:
				TDReporter.reportEventStart(getActivity(), R.string.news, R.string.news);
				// Writes only direct, so DirectUrl and pid keep whatever an earlier choice stored.
				SharedPreferencesUtil.saveDirect(getActivity(), "direct", 1);
				FragmentStarter.startTakePhotoFragment(PhotographicFragment.this);
				break;
			case R.id.btn_xiaheti:
				TDReporter.reportEventStart(getActivity(), R.string.xiaht, R.string.xiaht);
				if (mDataInfo != null) {
					String topUrl = mDataInfo.pictureList.get(0).path;
					SharedPreferencesUtil.saveDirect(getActivity(), "direct", 0);
					SharedPreferencesUtil.saveDirectUrl(getActivity(),"DirectUrl", topUrl);
					SharedPreferencesUtil.saveDirect(getActivity(), "pid", mDataInfo.pictureList.get(0).pid);
					FragmentStarter.startTakePhotoFragment(PhotographicFragment.this);
				}
				break;
			default:
				break;
			}
		}
	};
}
