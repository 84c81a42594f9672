/*
 * Lists the user's released posts in an XListView that pages forward only through pull-to-load.
 * obtainDemands runs on creation, on each load-more and on reload. Each run asks UserController
 * for 10 items after a cursor. Each non-empty page is sorted, appended to the adapter, and its
 * last item's dsid becomes the next cursor. Tapping an item opens MyNewsPhotoFragment with that
 * DataInfo.
 */
package org.quatetix.fragment.user;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvovo.fitapp.R;

import java.util.Collections;

import org.quatetix.adapter.MyfitItemAdapter;
import org.quatetix.controller.UserController;
import org.quatetix.entity.AppConstant;
import org.quatetix.entity.DataInfo;
import org.quatetix.fragment.FragmentStarter;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.micorprovider.base.TabFragment;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.serverapi.Response;
import org.quatetix.until.TDReporter;
import org.quatetix.views.xlistview.XListView;
import org.quatetix.web.ObtainListener;

public class MyReleaseFragment extends TabFragment {

	private MyfitItemAdapter myfitItemAdapter;
	private XListView mXlistView;
	private String token;
	/**
	 * Paging cursor sent with each request. It starts at 0 for the first page and is replaced
	 * after every non-empty page.
	 */
	private int mMiniDataId = 0;
	private TextView mNoPhoto;

	@Override
	protected void onCreateContentView(View contentView,
			Bundle savedInstanceState) {
		TDReporter.reportEventStart(getActivity(), R.string.my_release,
				R.string.person);
		// The token is read once at creation and is an empty string if none is saved.
		token = SharePreferencePersistance.readString(getActivity(), "token",
				"");
		initView(contentView);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_my_fit;
	}

	private void initView(View view) {
		mXlistView = (XListView) view.findViewById(R.id.xlistview_my_photo);
		mXlistView.setPullLoadEnable(true);
		// Only load-more is active, and onRefresh does nothing.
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
				FragmentStarter.startMyNewsPhotoFragment(MyReleaseFragment.this, photo);
			}
		};
	}

	private void obtainDemands() {
		// The full loading page shows only while the adapter is empty, i.e. on the first load.
		// Later pages rely on the list footer.
		if (myfitItemAdapter.getCount() == 0) {
			showLoadingPage(R.id.my_photo_loading);
		}
		UserController.getInstance().myRelease(getActivity(), token,
				mMiniDataId, 10, new ObtainListener<Response>() {

					@Override
					public void onSucceed(Context context,
							org.quatetix.serverapi.Response result) {
						closeLoadingPage();
						// On a null or empty page, the no-release message replaces the list only
						// when nothing has been loaded yet. Either way, further load-more is
						// turned off.
						if (result == null || result.dataList.size() == 0) {
							if (myfitItemAdapter.getDataSize() == 0) {
								mNoPhoto.setVisibility(View.VISIBLE);
								mNoPhoto.setText(R.string.no_release);
								mXlistView.setVisibility(View.GONE);
							}
							mXlistView.setPullLoadEnable(false);
						} else {
							// Sorting by DataInfo's natural order fixes which item is last, and
							// that item's dsid becomes the cursor.
							Collections.sort(result.dataList);
							mMiniDataId = result.dataList.get(
									result.dataList.size() - 1).dsid;
							myfitItemAdapter.addData(result.dataList);
							// A full page of 10 leaves load-more on. A shorter page, e.g. 7 items,
							// turns it off.
							mXlistView.setPullLoadEnable(result.dataList.size() >= 10);
							mNoPhoto.setVisibility(View.GONE);
							mXlistView.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onFinished(Context context, ResultCode code) {
						// Resets the list footer after the load-more request.
						mXlistView.stopLoadMore();
					}

					@Override
					public void onError(Context context, ResultCode code) {
						// The message comes from AppConstant's code mapping and is shown only when
						// non-empty. Code 3 additionally sends the user to login.
						final String error = AppConstant.getErrorMsg(code.code);
						if (!TextUtils.isEmpty(error))
							Toast.makeText(getActivity(), error,
									Toast.LENGTH_SHORT).show();

						if (code.code == 3) {
							FragmentStarter
									.startLoginFragment(MyReleaseFragment.this);

						}

					}
				});
	}

	@Override
	protected void onReload(Context context) {
		super.onReload(context);
		// A reload keeps the current cursor, so it asks for the page after the last one loaded.
		obtainDemands();
	}

}
