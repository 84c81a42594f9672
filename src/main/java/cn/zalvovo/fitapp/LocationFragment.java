/*
 * Lets the user pick a place and hands its coordinates and name to the fragment tagged
 * TakePhotoFragment. The place comes either from points of interest near the current location fix
 * or from a keyword search in the fixed city. onCreateListView configures and starts the location
 * client; the first fix fills city and mlist, stops the client and installs an item handler. The
 * search button, onRefresh and onLoadMore all send paged city searches through one PoiSearch,
 * whose result listener fills the shared mlist shown by mAdapter. A tap calls onUpdate or
 * onDowndate according to the stored upordown value and then pops the back stack.
 */
package cn.zalvovo.fitapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.location.Poi;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.ArrayList;
import java.util.List;

import org.quatetix.adapter.ListAdapter;
import org.quatetix.entity.LocationInfo;
import org.quatetix.fragment.PullListFragment;
import org.quatetix.until.CommonUtil;
import org.quatetix.until.SharedPreferencesUtil;
import org.quatetix.until.StringUtil;
import org.quatetix.views.xlistview.XListView;

public class LocationFragment extends PullListFragment implements
		OnItemClickListener {
	/**
	 * Page number for the next searchInCity call, counted from 0 as the SDK counts. It is always
	 * passed with a post-increment, so the search button sends 0 and leaves 1 for the next
	 * load-more.
	 */
	private int mPageNum = 0;
	private List<LocationInfo> mlist; // 存放数据
	/**
	 * Single search instance shared by the button, refresh and load-more. Each button press
	 * replaces its result listener, and onDestroy releases it.
	 */
	PoiSearch mPoiSearch = PoiSearch.newInstance();
	private EditText mEtSearch;
	private TextView mBtnSearch;
	private TextView mBtnCancel;
	private ImageView mIvDelete;
	private ViewGroup mBtnOptsContainer;
	private LocationClient mLocationClient;
	private RelativeLayout mSearch_bar_layout;
	/**
	 * Filled from the first location fix. Searches run in this city, so the search button waits
	 * for a fix.
	 */
	private String city;
	/**
	 * Keyword from the last search button press. onRefresh and onLoadMore reuse it, and
	 * onItemClick treats it as an extra first row.
	 */
	private String mSearchKeyword;
	/**
	 * Adapter over mlist built by the search button. The search listener calls
	 * notifyDataSetChanged on it after appending a page.
	 */
	private ListAdapter mAdapter;
	private String itemAddString;

	@Override
	protected void onCreateListView(View contentView, XListView listView,
			Bundle savedInstanceState) {

		// initLocation configures the client before start, so the first request already asks for
		// an address and a POI list.
		mLocationClient = new LocationClient(getActivity());
		initLocation();
		mLocationClient.start();
		initView(contentView);
		// Both pull gestures start off. The search button turns load-more on once there is a
		// keyword to page through.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_chooselocation;
	}

	@Override
	protected int getXListViewId() {
		return R.id.lv_poi;
	}

	/**
	 * Binds the search bar views and wires the back arrow, the location listener and the search
	 * button. mlist is created here, so this must run before any location callback or search
	 * result touches it.
	 */
	public View initView(View view) {
		mlist = new ArrayList<LocationInfo>();
		mEtSearch = (EditText) view.findViewById(R.id.search_edit);
		mBtnSearch = (TextView) view.findViewById(R.id.btn_search);
		mBtnCancel = (TextView) view.findViewById(R.id.btn_cancel);
		mBtnOptsContainer = (ViewGroup) view.findViewById(R.id.rl_btn_opts);
		mSearch_bar_layout = (RelativeLayout) view
				.findViewById(R.id.search_bar_layout);
		mIvDelete = (ImageView) view.findViewById(R.id.delete_word_img);
		mEtSearch.addTextChangedListener(mTextChangedListener);
		mEtSearch.setOnFocusChangeListener(mInputFocusChangeListener);
		mIvDelete.setOnClickListener(mOnClickListener);
		mBtnCancel.setOnClickListener(mOnClickListener);
		ImageView iv_back = (ImageView) view.findViewById(R.id.locatin_back);
		// The back arrow pops this fragment. If the state is already saved, the
		// IllegalStateException is swallowed and the fragment stays in place.
		iv_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				if (activity != null) {
					try {
						activity.getSupportFragmentManager()
								.popBackStackImmediate();
					} catch (IllegalStateException e) {
					}
				}
			}
		});
		// Each nearby POI becomes one entry named after the POI. Every entry carries the fix's own
		// latitude and longitude, not the POI's.
		mLocationClient.registerLocationListener(new BDLocationListener() {

			@Override
			public void onReceiveLocation(BDLocation bd) {
				List<Poi> list = bd.getPoiList(); // 获取所有poi
				city = bd.getCity();
				if (bd.getPoiList() != null) {
					for (Poi p : list) {
						LocationInfo locinfo = new LocationInfo();
						locinfo.setLatitude(bd.getLatitude());
						locinfo.setLongitude(bd.getLongitude());
						locinfo.setSite(p.getName());
						mlist.add(locinfo);
					}
				}
				// Each fix appends to mlist, so stopping after the first fix keeps the 1000 ms
				// scan span from adding a duplicate set of POIs every second.
				mLocationClient.stop();
				// A later search replaces both this adapter and this click handler.
				ListAdapter adapter = new ListAdapter(mlist, city);
				mListView.setAdapter(adapter);
				mListView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Row positions here run one ahead of mlist, so row 1 reads index 0.
						String addString = mlist.get(position - 1).getSite();
						TakePhotoFragment takePhotoFragment = (TakePhotoFragment) getActivity()
								.getSupportFragmentManager().findFragmentByTag(
										"TakePhotoFragment");
						// upordown is a stored string. A value of 1 sends the place to onUpdate
						// and 2 sends it to onDowndate; any other number leaves the page open.
						String upOrDown = SharedPreferencesUtil.getAppInfo(
								getActivity(), "upordown");
						if (takePhotoFragment != null) {
							if (Integer.parseInt(upOrDown) == 1) {
								takePhotoFragment.onUpdate(
										mlist.get(position - 1).getLongitude(),
										mlist.get(position - 1).getLatitude(),
										addString);
								FragmentActivity activity = getActivity();
								if (activity != null) {
									try {
										activity.getSupportFragmentManager()
												.popBackStackImmediate();
									} catch (IllegalStateException e) {
									}
								}
							}
							if (Integer.parseInt(upOrDown) == 2) {
								takePhotoFragment.onDowndate(
										mlist.get(position - 1).getLongitude(),
										mlist.get(position - 1).getLatitude(),
										addString);
								FragmentActivity activity = getActivity();
								if (activity != null) {
									try {
										activity.getSupportFragmentManager()
												.popBackStackImmediate();
									} catch (IllegalStateException e) {
									}
								}
							}
						}
					}
				});
			}
		});
		mBtnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each press restarts paging: a new adapter over the same mlist, the page counter
				// back to 0, and this fragment as click handler.
				mSearchKeyword = mEtSearch.getText().toString();
				// Until page 0 arrives and clears mlist, this adapter still shows the entries
				// already in it.
				mAdapter = new ListAdapter(mlist, "", mSearchKeyword);
				mListView.setAdapter(mAdapter);
				mPageNum = 0;
				mListView.setOnItemClickListener(LocationFragment.this);
				mListView.setPullLoadEnable(true);
				if (TextUtils.isEmpty(mSearchKeyword)) {
					Toast.makeText(getActivity(), "请输入搜索地址",
							Toast.LENGTH_SHORT).show();

				} else if (city == null) {
					// No fix yet, so no city to search in.
					mListView.setPullLoadEnable(false);
					Toast.makeText(getActivity(), "正在定位，请稍后搜索",
							Toast.LENGTH_SHORT).show();
				} else {
					// Every press installs a fresh listener. onRefresh and onLoadMore reuse
					// whichever listener was set last.
					mPoiSearch
							.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {

								@Override
								public void onGetPoiResult(PoiResult poiresult) {
									// A null result or RESULT_NOT_FOUND ends paging. The toast
									// appears only when the result reports the first page, 0.
									if (poiresult == null
											|| poiresult.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
										if (poiresult != null
												&& poiresult.getCurrentPageNum() == 0) {
											Toast.makeText(getActivity(),
													"未找到结果",
													Toast.LENGTH_SHORT).show();
										}
										mListView.setPullLoadEnable(false);
									} else if (poiresult.error == SearchResult.ERRORNO.NO_ERROR) {
										// 检索到数据
										if (poiresult.getCurrentPageNum() == 0) {
											// 初次检索需要清空旧数据
											mlist.clear();
										}
										// Search entries store the POI's own coordinates and use
										// its street address as the site, while location entries
										// use the POI name.
										for (PoiInfo p : poiresult.getAllPoi()) {
											LocationInfo locinfo = new LocationInfo();
											locinfo.setLatitude(p.location.latitude);
											locinfo.setLongitude(p.location.longitude);
											locinfo.setSite(p.address);
											mlist.add(locinfo);
										}
										// Later pages append, so with 20 per page the list holds
										// 40 entries after the first load-more.
										mAdapter.notifyDataSetChanged();
									} else {
										Log.d("error",
												poiresult.error.name());
										// Any other error code is logged by name, and paging
										// stops.
										mListView.setPullLoadEnable(false);
									}
									// Both indicators are stopped on every outcome, because this
									// listener serves the button, refresh and load-more alike.
									mListView.stopLoadMore();
									mListView.stopRefresh();
								}

								@Override
								public void onGetPoiDetailResult(
										PoiDetailResult result) {
								}
							});
					mPoiSearch
							.searchInCity((new PoiCitySearchOption())
									.city(city).keyword(mSearchKeyword)
									.pageCapacity(20).pageNum(mPageNum++));
				}
			}
		});
		return view;
	}

	private OnFocusChangeListener mInputFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The button container becomes visible on the first focus change and stays visible.
			// Only the cancel button follows the focus.
			mBtnOptsContainer.setVisibility(View.VISIBLE);
			mBtnCancel.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
		}
	};

	private void initLocation() {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Hight_Accuracy);// 高精度定位模式
		option.setCoorType("bd09");// 返回的定位结果是百度经纬度
		int span = 1000;
		option.setScanSpan(span);// 设置发起定位请求的间隔时间为1000ms
		option.setIsNeedAddress(true);// 返回的定位结果包含地址信息
		option.setOpenGps(true);// 打开gps
		option.setLocationNotify(true);// 设置当GPS有效时按照1S/1次频率输出GPS结果
		option.setIgnoreKillProcess(true);// 设置stop的时候不杀死定位进程
		option.setEnableSimulateGps(false);// 设置过滤gps仿真结果
		option.setIsNeedLocationDescribe(true);// 设置需要位置语义化结果
		option.setIsNeedLocationPoiList(true);// 设置需要POI结果
		mLocationClient.setLocOption(option);
	}

	private TextWatcher mTextChangedListener = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable word) {
			// A non-empty query shows delete and search; an empty one shows cancel instead.
			if (!TextUtils.isEmpty(word)) {
				mIvDelete.setVisibility(View.VISIBLE);
				mBtnSearch.setVisibility(View.VISIBLE);
				mBtnCancel.setVisibility(View.GONE);
			} else {
				mIvDelete.setVisibility(View.GONE);
				mBtnSearch.setVisibility(View.GONE);
				mBtnCancel.setVisibility(View.VISIBLE);
			}

		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.delete_word_img:
				// Clearing the text fires afterTextChanged, which hides delete and search and
				// shows cancel.
				mEtSearch.setText("");
				break;

			case R.id.btn_cancel:
				CommonUtil.hideSoftInput(getActivity(),
						mEtSearch.getWindowToken());
				v.setVisibility(View.GONE);
				// Moving focus onto the search bar layout takes it from the edit text, so the
				// focus listener also hides cancel.
				mSearch_bar_layout.setFocusable(true);
				mSearch_bar_layout.setFocusableInTouchMode(true);
				mSearch_bar_layout.requestFocus();
				break;
			}

		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Row 1 uses the typed keyword as the place name, with the coordinates of the first row
		// below it. Row n ≥ 2 maps to mlist index n - 2. An empty keyword shows no keyword row,
		// so its row n is counted as n + 1.
		if (TextUtils.isEmpty(mSearchKeyword)) {
			position++;
		}
		if (position == 1) {
			itemAddString = mSearchKeyword;
			position = 2;
		} else {
			itemAddString = mlist.get(position - 2).getSite();
		}
		TakePhotoFragment takePhotoFragment = (TakePhotoFragment) getActivity()
				.getSupportFragmentManager().findFragmentByTag(
						"TakePhotoFragment");
		String upOrDown = SharedPreferencesUtil.getAppInfo(getActivity(),
				"upordown");
		if (takePhotoFragment != null) {
			// Unlike the handler for the nearby list, this one sends any value other than 1 to
			// onDowndate.
			if (Integer.parseInt(upOrDown) == 1) {
				// position is at least 2 here. For example, a keyword "gym" tapped on row 1 gets
				// the coordinates at index 0 with the name gym.
				takePhotoFragment.onUpdate(mlist.get(position - 2).getLongitude(),
						mlist.get(position - 2).getLatitude(), itemAddString);
				FragmentActivity activity = getActivity();
				if (activity != null) {
					try {
						activity.getSupportFragmentManager()
								.popBackStackImmediate();
					} catch (IllegalStateException e) {

					}
				}
			} else {
				takePhotoFragment.onDowndate(mlist.get(position - 2).getLongitude(),
						mlist.get(position - 2).getLatitude(), itemAddString);
				FragmentActivity activity = getActivity();
				if (activity != null) {
					try {
						activity.getSupportFragmentManager()
								.popBackStackImmediate();
					} catch (IllegalStateException e) {
					}
				}
			}

		}

	}

	@Override
	public void onRefresh(XListView xListView) {
		if (!StringUtil.isEmpty(mSearchKeyword)) {
			// Post-increment sends 0 and leaves 1. The listener clears the list only when the
			// result reports page 0.
			mPageNum = 0;
			mPoiSearch.searchInCity((new PoiCitySearchOption()).city(city)
					.keyword(mSearchKeyword).pageCapacity(20)
					.pageNum(mPageNum++));
		} else {
			// With no keyword there is nothing to reload, so the indicator is stopped at once.
			xListView.stopRefresh();
		}
	}

	@Override
	public void onLoadMore(XListView xListView) {
		if (!StringUtil.isEmpty(mSearchKeyword)) {
			// Asks for the page mPageNum names and then advances it, so after a button press
			// successive load-mores request pages 1, then 2.
			mPoiSearch.searchInCity((new PoiCitySearchOption()).city(city)
					.keyword(mSearchKeyword).pageCapacity(20)
					.pageNum(mPageNum++));
		} else {
			xListView.stopLoadMore();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Left before any fix, the client would go on locating; the search keeps its listener.
		mLocationClient.stop();
		mPoiSearch.destroy();
	}

}
