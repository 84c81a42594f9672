/*
 * Shows the home feed: a pull-to-refresh list of photo sets that a floating satellite menu
 * switches between a recommended, a newest and a nearby source. obtainPhotos loads every page; it
 * keeps a paging cursor in mMiniDataId, writes the first page of each source to a file cache, and
 * reads that cache back when the network is down. A location listener keeps the coordinates that
 * the nearby request sends, and a broadcast with the release action reloads the list. List taps
 * and scrolling toggle and hide the menu and the adapter's overlay, and the share action draws a
 * list item's view into a JPEG for a send intent. initViews and initBroadcast, run from
 * onCreateListView, set up what onDestroy later releases.
 */
package cn.zalvovo.fitapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.quatetix.adapter.LarryAdapter;
import org.quatetix.controller.UserController;
import org.quatetix.entity.DataInfo;
import org.quatetix.entity.RequestType;
import org.quatetix.entity.SateLiteMenuType;
import org.quatetix.fragment.FragmentStarter;
import org.quatetix.fragment.PullListFragment;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.library.util.NetworkUtil;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.serverapi.Response;
import org.quatetix.until.BitmapUtil;
import org.quatetix.until.CommonUtil;
import org.quatetix.until.FileCacheUtil;
import org.quatetix.until.StringUtil;
import org.quatetix.until.TDReporter;
import org.quatetix.views.SatelliteMenu;
import org.quatetix.views.SatelliteMenuItem;
import org.quatetix.views.xlistview.XListView;
import org.quatetix.web.ObtainListener;

public class HomeFragment extends PullListFragment {

    public static final String FRAGMENT_TAG = "TAG" + HomeFragment.class.getName();

    private SatelliteMenu mSatelliteMenu;

    /**
     * Shared by every instance; it runs the delayed login check and the delayed delivery of cached
     * data.
     */
    private static Handler sHandler = new Handler();

    private LarryAdapter mLarryAdapter;

    /**
     * Selects which request obtainPhotos sends and is part of the cache key, so each source keeps
     * its own cached first page.
     */
    private RequestType mRequestType = RequestType.RECOMMEND;

    private int mPreMenuType = SateLiteMenuType.RECOMMEND;// 点击左上角，刷新时，需要缓存刷新前的menu type,

    // 因为点我按钮时，
    // 会切换为PERSONAL 类型，需要跳转，如果取消则需要将menu,切回

    private boolean isSurfaceVisiable = true;

    private ImageView mTitleBarImg;

    /**
     * Snapping in onScroll happens only while this is true.
     */
    private boolean isScrollIdle = true;// 是否停止滚动状态

    private float mLongitude = 121.41149f;// 上海

    private float mLatitude = 31.170103f;

    /**
     * Paging cursor sent with each request. Integer.MAX_VALUE marks a first page: it is set on
     * every refresh and replaced after each loaded page by the smallest praise count (recommended
     * source) or the last dsid (other sources).
     */
    private int mMiniDataId = Integer.MAX_VALUE; // 默认为最大，

    private View home_shadow_view;
    private List<SatelliteMenuItem> satelliteMenuItems;

    /**
     * True while the shadow overlay is down; hideHome flips it, and the shadow's click handler and
     * menu item clicks set it back.
     */
    private boolean isMenuClosed = true;

    private LocationClient mLocationClient;
    private BDLocationListener mLocationListener;

    private ReceiveBroadCast receiveBroadCast;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_home;
    }

    @Override
    protected int getXListViewId() {
        return R.id.xlistview_photo;
    }

    @Override
    protected void onCreateListView(View contentView, XListView listView, Bundle savedInstanceState) {
        // After one second, sends the user to login when no token is stored.
        sHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Home may be gone by then.
                if (getActivity() == null) {
                    return;
                }
                String token = SharePreferencePersistance.readString(getActivity(), "token", "");
                if (StringUtil.isEmpty(token))
                    FragmentStarter.startLoginFragment(HomeFragment.this);
            }
        }, 1000);

        initViews(contentView);

        // 获取图集，展示
        obtainPhotos(getActivity(), true);

        // 分享需要内容信息
        UserController.getInstance().appShareInfo(getActivity(), new ObtainListener<String>() {

            @Override
            public void onSucceed(Context context, String result) {
                // The share text is kept under appinfo, where onClickShare reads it back; an empty
                // answer keeps the earlier value.
                if (!TextUtils.isEmpty(result)) {
                    SharePreferencePersistance.write(context, "appinfo", result);
                }
            }

            @Override
            public void onFinished(Context context, ResultCode code) {

            }

            @Override
            public void onError(Context context, ResultCode code) {

            }
        });

        // 微博登录入口开关
        UserController.getInstance().weiboLogin(getActivity(), new ObtainListener<String>() {

            @Override
            public void onSucceed(Context context, String result) {
                // Stored under its own key only when non-empty, like appinfo above.
                if (!TextUtils.isEmpty(result)) {
                    SharePreferencePersistance.write(context, "weiboLogin", result);
                }
            }
        });

        // Registered last; onDestroy unregisters it, so this must have run before the fragment is
        // destroyed.
        initBroadcast();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on initBroadcast and initViews having run; without them receiveBroadCast and
        // mLocationClient are null here.
        getActivity().unregisterReceiver(receiveBroadCast);
        // The client is the application's: it outlives this fragment.
        mLocationClient.unRegisterLocationListener(mLocationListener);
        mLocationClient.stop();
    }

    private void initBroadcast() {
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.zalvovo.release");
        getActivity().registerReceiver(receiveBroadCast, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen treats the menu as closed, so the next open-menu click shows
        // the shadow.
        isMenuClosed = true;
    }

    private void initViews(View view) {
        // The location client comes from the application object, which must be a
        // LocationApplication, or this cast fails.
        mLocationClient = ((LocationApplication) getActivity().getApplication()).mLocationClient;
        CommonUtil.initLocation(mLocationClient);

        mLocationClient.start();

        // The listener is kept in a field so onDestroy can remove it.
        mLocationClient.registerLocationListener(mLocationListener = new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Only GPS fixes update the coordinates; null and other fix types leave the
                // previous values, which are the field defaults until the first GPS fix.
                if (bdLocation != null && bdLocation.getLocType() == BDLocation.TypeGpsLocation) {
                    Log.d(FRAGMENT_TAG, "Longitude: + " + bdLocation.getLongitude()
                            + ", Latitude:" + bdLocation.getLatitude());
                    mLongitude = (float) bdLocation.getLongitude();
                    mLatitude = (float) bdLocation.getLatitude();
                }
            }

        });

        mListView = (XListView) view.findViewById(R.id.xlistview_photo);
        mTitleBarImg = (ImageView) view.findViewById(R.id.img_main_title);

        home_shadow_view = view.findViewById(R.id.home_shadow_view);

        mSatelliteMenu = (SatelliteMenu) view.findViewById(R.id.animButtons);

        satelliteMenuItems = new ArrayList<SatelliteMenuItem>();
        satelliteMenuItems
                .add(new SatelliteMenuItem(SateLiteMenuType.NEWEST, R.drawable.new_selector));
        satelliteMenuItems.add(new SatelliteMenuItem(SateLiteMenuType.NEARBY,
                R.drawable.arround_selector));
        satelliteMenuItems.add(new SatelliteMenuItem(SateLiteMenuType.RECOMMEND,
                R.drawable.recommend_selector));
        satelliteMenuItems
                .add(new SatelliteMenuItem(SateLiteMenuType.PERSONAL, R.drawable.me_selector));

        mSatelliteMenu.addItems(satelliteMenuItems);

        mSatelliteMenu.setOnItemClickedListener(mSateLiteMenuItemClickListener);

        mSatelliteMenu.setOpenMenuClickListener(mOpenMenuClickListener);

        mLarryAdapter = new LarryAdapter();

        mListView.setAdapter(mLarryAdapter);

        mLarryAdapter.setPhotoImgClickListener(mPhotoImgClickListener);

        mListView.setOnItemClickListener(mOnItemClickListener);

        mListView.setSelected(true);

        // 滚动事件，取消/显示 satelliteMenu 菜单事件
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // While the list moves, the menu and the adapter's overlay are hidden; once idle
                // they return to the state chosen by row taps, and notifyDataSetChanged redraws
                // the visible rows with it.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    isScrollIdle = true;
                    mSatelliteMenu.setVisibility(isSurfaceVisiable ? View.VISIBLE : View.INVISIBLE);
                    mLarryAdapter.setSurfaceVisiable(isSurfaceVisiable);
                    mLarryAdapter.notifyDataSetChanged();
                } else {
                    isScrollIdle = false;
                    mSatelliteMenu.setVisibility(View.INVISIBLE);
                    mLarryAdapter.setSurfaceVisiable(false);
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // Snaps to the nearest whole item: if the first visible child is scrolled up by
                // more than half an item height, go to the next item, else back to this one.
                // Example: item height 800 gives a limit of 400; top -450 snaps to
                // firstVisibleItem + 1, top -300 to firstVisibleItem.
                View visiableView = mListView.getChildAt(0);
                if (visiableView != null) {
                    int top = visiableView.getTop();

                    int criticalHeight = CommonUtil.getLarryItemHeight(view.getContext()) / 2;

                    if (isScrollIdle) {

                        if ((-top) > criticalHeight) {
                            setListPosition(firstVisibleItem + 1);
                        } else {
                            setListPosition(firstVisibleItem);
                        }

                    }

                }

            }
        });

    }

    private void setListPosition(int position) {
        // Smooth scrolling needs API level 8; older devices jump straight to the item.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mListView.smoothScrollToPosition(position);
        } else {
            mListView.setSelection(position);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Runs for any request and result code and removes this temporary file from external
        // storage if present.
        final File file = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + "temp_fotomix.jpg");
        if (file.exists())
            file.delete();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on any row toggles the overlay and the menu together; onScrollStateChanged
            // restores this choice after each scroll.
            isSurfaceVisiable = !isSurfaceVisiable;
            mSatelliteMenu.setVisibility(isSurfaceVisiable ? View.VISIBLE : View.INVISIBLE);
            mLarryAdapter.setSurfaceVisiable(isSurfaceVisiable);
        }
    };

    private SatelliteMenu.OpenMenuClickListener mOpenMenuClickListener = new SatelliteMenu.OpenMenuClickListener() {

        @Override
        public void hideHome() {
            // The first click shows the shadow and arms it so a tap on it closes the menu items;
            // the next click hides it again.
            if (isMenuClosed) {
                home_shadow_view.setVisibility(View.VISIBLE);
                home_shadow_view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        home_shadow_view.setVisibility(View.GONE);
                        isMenuClosed = true;
                        mSatelliteMenu.closeItems();
                    }
                });
                isMenuClosed = false;
            } else {
                isMenuClosed = true;
                home_shadow_view.setVisibility(View.GONE);
            }

        }
    };

    @Override
    protected void onEmptyViewClick(View v) {
        obtainPhotos(getActivity(), true);
    }

    @Override
    public void onRefresh(XListView xListView) {
        obtainPhotos(xListView.getContext(), true);
    }

    @Override
    public void onLoadMore(XListView xListView) {
        obtainPhotos(xListView.getContext(), false);
    }

    private void obtainPhotos(final Context context, final boolean isRefresh) {

        // The full-page loading view appears only while the list is empty; later loads rely on the
        // list's own refresh and load-more indicators.
        if (mLarryAdapter.getCount() == 0)
            showLoadingPage(R.id.loading_photo);

        // A refresh restarts paging from the top.
        if (isRefresh)
            mMiniDataId = Integer.MAX_VALUE;

        final ObtainListener<Response> listener = new ObtainListener<Response>() {

            @Override
            public void onSucceed(Context context, Response result) {
                if (result != null) {
                    // An empty first page counts as no more data and shows that error, leaving the
                    // adapter unchanged.
                    if (isRefresh && (result.dataList == null || result.dataList.size() == 0))
                        onError(context, ResultCode.NOMORE_DATA);
                    else {

                        // 缓存首页的响应数据
                        if (mMiniDataId == Integer.MAX_VALUE)
                            FileCacheUtil.writeCache(getActivity(), "home_" + mRequestType + "_data",
                                    result);

                        // The cache check above reads mMiniDataId before this block moves the
                        // cursor, so only a first page is written to the cache; a cached response
                        // read while offline is written back the same way.
                        if (result.dataList != null && !result.dataList.isEmpty()) {
                            if (mRequestType == RequestType.RECOMMEND) {
                                // Sorts by praise, highest first, with a missing count as 0; the
                                // last item's count becomes the next cursor. Example: praises 12,
                                // null, 5 sort to 12, 5, null, and the cursor becomes 0.
                                Collections.sort(result.dataList, new Comparator<DataInfo>() {

                                    @Override
                                    public int compare(DataInfo lhs, DataInfo rhs) {
                                        // A pair without a count counts as 0.
                                        return (rhs.praise == null ? 0 : rhs.praise) - (lhs.praise == null ? 0 : lhs.praise);
                                    }
                                });
                                Integer praise = result.dataList.get(result.dataList.size() - 1).praise;
                                mMiniDataId = praise == null ? 0 : praise;
                            } else {
                                // Uses DataInfo's own ordering; the last item's dsid becomes the
                                // cursor.
                                Collections.sort(result.dataList);
                                mMiniDataId = result.dataList.get(result.dataList.size() - 1).dsid;
                            }
                        }

                        // Replaces the rows on refresh or when the list is empty; otherwise
                        // appends the page.
                        if (isRefresh || mLarryAdapter.getCount() == 0)
                            mLarryAdapter.refreshDatas(result.dataList);
                        else
                            mLarryAdapter.loadMoreDatas(result.dataList);

                        // Load-more stays on only for a full page of 10, the size every request
                        // asks for; a page of 7 turns it off.
                        mListView.setPullLoadEnable(result.dataList != null
                                && result.dataList.size() >= 10);

                        closeLoadingPage();
                    }
                }

                // 需要在获取到显示图片宽高后，设置
                if (mListView.getWidth() != 0 && !mLarryAdapter.hasInitImageSize()) {
                    // Skipped when the adapter reports a size already set or the list has no width
                    // yet; each image gets the list's width and half its height, so a 1080×1920
                    // list gives 1080×960 images.
                    int listWidth = mListView.getWidth();
                    int listHeight = mListView.getHeight();
                    mLarryAdapter.setImageWidth(listWidth);
                    mLarryAdapter.setImageHeight(listHeight / 2);
                }

            }

            @Override
            public void onError(Context context, ResultCode code) {
                // With nothing shown the error fills the failure page; with rows shown it is only
                // a toast.
                if (mLarryAdapter.getCount() == 0) {
                    setLoadFailedMessage(code.errorMsg);
                } else
                    Toast.makeText(getActivity(), code.errorMsg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFinished(Context context, ResultCode code) {
                // Stops both indicators whichever load was running; the code argument is not read,
                // so the offline paths pass null.
                mListView.stopRefresh();
                mListView.stopLoadMore();
            }
        };

        // Offline, a first page is served from the cache after a one-second delay through the same
        // listener, so it is sorted and shown like a network answer; without a cache, or for a
        // later page, the disconnected error is reported at once.
        if (!NetworkUtil.isNetworkConnected(getActivity())) {
            if (mMiniDataId == Integer.MAX_VALUE) {
                final Response response = FileCacheUtil.readCache(getActivity(), "home_"
                        + mRequestType + "_data", Response.class);
                if (response != null) {
                    sHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            listener.onSucceed(getActivity(), response);
                            listener.onFinished(getActivity(), null);
                        }
                    }, 1000);
                } else {
                    listener.onError(getActivity(), ResultCode.NET_DISCONNECTED);
                    listener.onFinished(getActivity(), null);
                }
            } else {
                listener.onError(getActivity(), ResultCode.NET_DISCONNECTED);
                listener.onFinished(getActivity(), null);
            }
            return;
        }

        // Every source asks for 10 items from the cursor; the nearby request adds the last known
        // coordinates, and any other type falls back to the recommended request.
        switch (mRequestType) {
            case RECOMMEND:
                UserController.getInstance().recommend(context, mMiniDataId, 10, listener);
                break;

            case NEARBY:
                UserController.getInstance().near(context, mMiniDataId, 10, mLongitude, mLatitude,
                        listener);

                break;
            case NEWEST:
                UserController.getInstance().new_(context, mMiniDataId, 10, listener);
                break;
            default:
                UserController.getInstance().recommend(context, mMiniDataId, 10, listener);
                break;
        }

    }

    @Override
    protected void onReload(Context context) {
        obtainPhotos(getActivity(), true);
    }

    private LarryAdapter.PhotoImgClickListener mPhotoImgClickListener = new LarryAdapter.PhotoImgClickListener() {

        @Override
        public void goLogin() {
            FragmentStarter.startLoginFragment(HomeFragment.this);

        }

        @Override
        public void onClickShare(View showImageLay) {
            // Draws the view into a bitmap of its own size at four bytes per pixel, so a 1080×1500
            // view needs about 6.5 MB; an out-of-memory error or an I/O failure while saving ends
            // in a toast instead of a crash.
            try {
                // 获取view的宽、高
                Bitmap shareImage = Bitmap.createBitmap(showImageLay.getWidth(),
                        showImageLay.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(shareImage);
                showImageLay.draw(canvas);
                File shareImageFile = new File(Environment.getExternalStorageDirectory(),
                        "share_image.jpg");
                BitmapUtil.saveBitmap2JPGFile(shareImage, shareImageFile);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/jpg");
                // The saved file is sent by path, with the app name as subject and the share text
                // stored under appinfo as body.
                Uri u = Uri.fromFile(shareImageFile);
                intent.putExtra(Intent.EXTRA_STREAM, u);
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        SharePreferencePersistance.readString(getActivity(), "appinfo", ""));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityForResult(
                        Intent.createChooser(intent, getString(R.string.app_name)), 1);
            } catch (IOException | OutOfMemoryError e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "分享发生错误了，请重试！", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onClickCamara(DataInfo dataInfo) {
            FragmentStarter.startPhotographicFragment(HomeFragment.this, dataInfo);
        }
    };

    private SatelliteMenu.SateliteClickedListener mSateLiteMenuItemClickListener = new SatelliteMenu.SateliteClickedListener() {

        @Override
        public void eventOccured(int id) {
            // Any item click hides the shadow; clicking the source already shown does nothing
            // more.
            isMenuClosed = true;
            home_shadow_view.setVisibility(View.GONE);
            if (mPreMenuType == id)
                return;

            switch (id) {
                case SateLiteMenuType.NEWEST:

                    TDReporter.reportEventStart(getActivity(), R.string.newest, R.string.newest);

                    mTitleBarImg.setImageResource(R.drawable.actionbar_newest);
                    // Each source switch clears the rows first, then reloads the new source from
                    // its first page.
                    mLarryAdapter.clear();
                    mRequestType = RequestType.NEWEST;
                    mPreMenuType = SateLiteMenuType.NEWEST;
                    obtainPhotos(getActivity(), true);
                    break;

                case SateLiteMenuType.NEARBY:

                    TDReporter.reportEventStart(getActivity(), R.string.near, R.string.near);

                    mTitleBarImg.setImageResource(R.drawable.actionbar_near);
                    mLarryAdapter.clear();
                    mRequestType = RequestType.NEARBY;
                    mPreMenuType = SateLiteMenuType.NEARBY;
                    obtainPhotos(getActivity(), true);
                    break;

                case SateLiteMenuType.RECOMMEND:
                    TDReporter.reportEventStart(getActivity(), R.string.recommend,
                            R.string.recommend);
                    mTitleBarImg.setImageResource(R.drawable.actionbar_recommend);
                    mLarryAdapter.clear();
                    mRequestType = RequestType.RECOMMEND;
                    mPreMenuType = SateLiteMenuType.RECOMMEND;
                    obtainPhotos(getActivity(), true);

                    break;

                // Opens settings without touching mPreMenuType or the request type, so the current
                // feed stays and this item never matches the early return.
                case SateLiteMenuType.PERSONAL:
                    TDReporter.reportEventStart(getActivity(), R.string.person, R.string.person);
                    FragmentStarter.startSettingFragment(HomeFragment.this);
                    break;
                default:
                    break;
            }
        }
    };

    public class ReceiveBroadCast extends BroadcastReceiver {

        /*
         * 收到发布广播后，重新获取图集
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A release broadcast reloads the current source from its first page.
            if ("cn.zalvovo.release".equals(action)) {
                obtainPhotos(getActivity(), true);
            }
        }

    }

}
