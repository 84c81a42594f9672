/*
 * Lists the user's own fit entries in a list that loads more on pull, fetched in pages of 10
 * through UserController.myFit with the stored token. mMiniDataId is the paging cursor: it starts
 * at 0, and after each non-empty page it becomes the dsid of the last item once the page is
 * sorted. The next load-more then continues from that entry. Tapping an item opens it through
 * FragmentStarter.startMyNewsPhotoFragment. An empty first result replaces the list with a "no
 * fit" text.
 */
package org.quatetix.fragment.user;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.zalvovo.fitapp.R;

import java.util.Collections;

import org.quatetix.adapter.MyfitItemAdapter;
import org.quatetix.controller.UserController;
import org.quatetix.entity.DataInfo;
import org.quatetix.fragment.FragmentStarter;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.micorprovider.base.TabFragment;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.serverapi.Response;
import org.quatetix.until.TDReporter;
import org.quatetix.views.xlistview.XListView;
import org.quatetix.web.ObtainListener;

public class MyFitFragment extends TabFragment{

	private XListView mXlistView;
	private MyfitItemAdapter myfitItemAdapter;
	/**
	 * Cursor sent with each request; 0 asks for the first page.
	 */
	private int mMiniDataId = 0;
	private TextView mNoPhoto;
	private String token;

	@Override
	protected void onCreateContentView(View contentView, Bundle savedInstanceState) {
		TDReporter.reportEventStart(getActivity(),R.string.my_fit, R.string.person);
		token = SharePreferencePersistance.readString(getActivity(),
				"token","");
		initView(contentView);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_my_fit;
	}

	private void initView(View view) {
		mXlistView = (XListView) view.findViewById(R.id.xlistview_my_photo);
		mXlistView.setPullLoadEnable(true);
		// Only loading more is enabled, which matches the empty onRefresh below.
		mXlistView.setPullRefreshEnable(false);
		mXlistView.setXListViewListener(createXListViewListener());
		mNoPhoto = (TextView) view.findViewById(R.id.no_photo);
		myfitItemAdapter = new MyfitItemAdapter(createDataInfoListener());
		mXlistView.setAdapter(myfitItemAdapter);
		obtainDemands();
	}

	private XListView.IXListViewListener createXListViewListener() {
		return new XListView.IXListViewListener() {

			@Override
			public void onRefresh(XListView xListView) {
			}

			@Override
			public void onLoadMore(XListView xListView) {
				obtainDemands();
			}
		};
	}

	private MyfitItemAdapter.DataInfoListener createDataInfoListener() {
		return new MyfitItemAdapter.DataInfoListener() {
			@Override
			public void onItemClick(DataInfo photo) {
				FragmentStarter.startMyNewsPhotoFragment(MyFitFragment.this, photo);
			}
		};
	}

	private void obtainDemands() {
		// The full-page loading view appears only while nothing has been loaded; later pages rely
		// on the list footer.
		if (myfitItemAdapter.getCount() == 0) {
			showLoadingPage(R.id.my_photo_loading);
		}
		UserController.getInstance().myFit(getActivity(), token,
				mMiniDataId, 10, createObtainListener());
	}

	private ObtainListener<Response> createObtainListener() {
		return new ObtainListener<Response>() {
			@Override
			public void onSucceed(Context context, Response result) {
				closeLoadingPage();
				if (result != null && result.dataList.size() != 0) {
					// Sorting by DataInfo's own ordering makes the last element's dsid the cursor
					// for the next page.
					Collections.sort(result.dataList);
					mMiniDataId = result.dataList.get(result.dataList.size()-1).dsid;
					myfitItemAdapter.addData(result.dataList);
					// A full page keeps load-more on; for example, 7 items means the end was
					// reached, so it is turned off.
					mXlistView.setPullLoadEnable(result.dataList.size()>=10);
					mNoPhoto.setVisibility(View.GONE);
					mXlistView.setVisibility(View.VISIBLE);
				}else{
					// The "no fit" text shows only when nothing was loaded before; an empty later
					// page leaves the existing items visible.
					if (myfitItemAdapter.getDataSize()==0) {
						mNoPhoto.setVisibility(View.VISIBLE);
						mNoPhoto.setText(R.string.no_fit);
						mXlistView.setVisibility(View.GONE);
					}
					mXlistView.setPullLoadEnable(false);
				}
			}

			@Override
			public void onError(Context context, ResultCode code) {
			}

			@Override
			public void onFinished(Context context, ResultCode code) {
				// Ends the load-more footer animation whatever the outcome.
				mXlistView.stopLoadMore();
			}
		};
	}

	@Override
	protected void onReload(Context context) {
		super.onReload(context);
		// Reload requests again with the current cursor rather than resetting it to 0.
		obtainDemands();
	}



}
