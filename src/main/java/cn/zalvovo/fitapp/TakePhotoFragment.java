/*
 * Runs a two-panel photo composer. A camera preview is shown in the top (A) or bottom (B) panel,
 * and each shot is decoded and placed in that panel's TouchImageView through a rotate-and-scale
 * matrix. Draggable avatar, address and label overlays can be positioned over each panel. The mode
 * read from preferences as direct decides which panel starts with the camera and whether the other
 * panel shows an existing image from mDirectUrl. openCamera builds a fresh SurfaceView whose
 * callback opens, sizes and releases the Camera, so the camera lives only while that surface
 * exists. On submit, the panels are rendered to JPEG files, compressed and sent by obtainData;
 * overlay positions are sent as fractions of takePictureWidth and takePictureHeight, which
 * surfaceChanged must have set first.
 */
package cn.zalvovo.fitapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.quatetix.controller.UserController;
import org.quatetix.entity.PictureInfo;
import org.quatetix.fragment.FragmentStarter;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.library.util.NetworkUtil;
import org.quatetix.micorprovider.base.BaseFragment;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.serverapi.MultipartDataRequestTask;
import org.quatetix.serverapi.ReleaseResponse;
import org.quatetix.serverapi.ServerException;
import org.quatetix.until.BitmapUtil;
import org.quatetix.until.ImageHelper;
import org.quatetix.until.NetWorkTipUtil;
import org.quatetix.until.OnclickUtils;
import org.quatetix.until.SharedPreferencesUtil;
import org.quatetix.until.StringUtil;
import org.quatetix.until.TDReporter;
import org.quatetix.views.NumberProgressBar;
import org.quatetix.views.OnProgressBarListener;
import org.quatetix.views.TouchImageView;
import org.quatetix.views.TouchImageView.OnTapListener;
import org.json.JSONObject;

/**
 * 点击立即双拼界面
 */
public class TakePhotoFragment extends BaseFragment implements View.OnTouchListener, MainActivity.OnBackPressedListener {

	/**
	 * fragment唯一标志
	 */
	public static final String FRAGMENT_TAG = "TakePhotoFragment";

	/**
	 * 顶部和底部SurfaceView外层布局
	 */
	private RelativeLayout surfaceViewTopLayout, surfaceViewBotLayout, shangheti, xiaheti, newcamera;
	/**
	 * 顶部和底部TouchImageView
	 */
	private TouchImageView topImageView, botImageView;
	/**
	 * 相机控制按钮
	 */
	private Button cameraMenu;

	/**
	 * Shutter button, made visible by openCamera and hidden by jpegCallback when submit becomes
	 * available or the panel menu is shown instead.
	 */
	private Button btn_camera;
	private TextView tv_submit;
	private ImageView iv_a_label_xx;
	private ImageView iv_b_label_xx;

	/**
	 * Moves the camera to the other panel; openCamera hides it whenever isnew is set, and the
	 * shutter handler hides it after a shot.
	 */
	private Button btnChange;

	/**
	 * 相机
	 */
	private Camera mCamera;
	// 相机自动对焦回调
	private Camera.AutoFocusCallback mAutoFocusCallback;
	/**
	 * 用来显示相机取景画面的surfaceView
	 */
	private SurfaceView mSurfaceView;

	/**
	 * 是否打开前置相机、,默认打开后置相机
	 */
	private boolean isFrontCamera = false;
	/**
	 * Set in mode 1 and by the new-shot menu item. It hides btnChange in openCamera, and after the
	 * top shot it makes jpegCallback open the bottom camera automatically.
	 */
	private boolean isnew = false;
	/**
	 * 判断是否打开上拼图，来控制surfaceView的显示隐藏
	 */
	private boolean isOpenUpCamera;
	/**
	 * 判断是否完成拍照
	 */
	private boolean isShowTopImage = false;
	/**
	 * Set true by jpegCallback and reset by openCamera for its own panel; mode 1 enables submit
	 * only when both flags are true.
	 */
	private boolean isShowBotImage = false;

	/**
	 * isChange and isNoChange are set together by btn_change and, together with direct, decide in
	 * obtainData which PictureInfo carries the stored pid.
	 */
	private boolean isChange = false;
	/**
	 * Starts true for mode 0 and false otherwise; see onCreate.
	 */
	private boolean isNoChange = false;

	/**
	 * 照相后产生待传图片
	 */
	private Bitmap bitmapTop = null;
	/**
	 * Rendered panel bitmaps from the last submit. Whether each is null chooses which compressed
	 * files obtainData sends, both on submit and on retry.
	 */
	private Bitmap bitmap2Bot = null;
	/**
	 * 传给服务器的压缩文件
	 */
	private File compressFile1 = null;
	private File compressFile2 = null;
	/**
	 * Placeholder shown when no address is set; obtainData treats a site with this text as absent
	 * and sends zeros for it.
	 */
	private final static String UNKOWN_LOCATION_TEXT = "点击重新获取";
	/**
	 * Inflated once; later onCreateView calls return it again, so panels, overlays and camera
	 * state are kept when the view is recreated.
	 */
	private View mContentView;
	/**
	 * 上下拼图地址布局
	 */
	private RelativeLayout aaddr, baddr;
	/**
	 * EditText of the most recently opened label dialog; closeInput hides the keyboard using its
	 * window token.
	 */
	private EditText aet_write_your_mood;
	/**
	 * Read from preferences in onCreateView and passed to the release upload.
	 */
	private String token;
	/**
	 * A区标签，B区标签
	 */
	private RelativeLayout rl_a_label, rl_b_label;

	private ImageView turnBot;
	private ImageView turnTop;
	/**
	 * Image sources that btn_change shows in the opposite panel. They are set from mDirectUrl in
	 * modes 2 and 0, and in mode 1 topImagePath is also set from the first shot.
	 */
	private String botImagePath;
	private String topImagePath;

	/**
	 * One coordinate pair shared by both panels: whichever of onUpdate or onDowndate ran last
	 * supplies the values sent for both sites.
	 */
	private double mLongitude;
	private double mLatitude;
	/**
	 * Progress bar of the current upload dialog, advanced by the timer.
	 */
	private NumberProgressBar bar;
	private TextView tv_upload;
	private TextView tv_cancel;
	private ImageView iv_upload;

	/**
	 * 上下拼图地址
	 */
	private TextView atxv_userSite, btxv_userSite;
	/**
	 * A区labe
	 */
	private TextView atxv_userlabel;
	/**
	 * B区labe
	 */
	private TextView btxv_userlabel;
	private LinearLayout aIcon, bIcon;
	private LocationApplication application;
	/**
	 * Tap point recorded by mImageTapListener after clamping; the menu listener places the chosen
	 * overlay there.
	 */
	private int mUserChooseXPosition;
	private int mUserChooseYPosition;
	/**
	 * onTouch clamps dragged overlays to the range 0..screenWidth horizontally and 0..halfHeight
	 * vertically.
	 */
	private int screenWidth;
	private int halfHeight;
	private int barHeight;
	/**
	 * Mode from preferences. With 0 the existing image goes in the top panel and the camera shoots
	 * the bottom; 2 is the reverse; 1 shoots a new pair, top first.
	 */
	private int direct;
	private int lastX;
	private int lastY;
	private int left;
	private int top;
	/**
	 * Size of the panel the preview was fitted into, set by surfaceChanged. It is the render size
	 * on submit, the frame of the jpegCallback matrix and the divisor for normalized overlay
	 * positions.
	 */
	private int takePictureWidth;
	private int takePictureHeight;
	public static boolean isShowTouchMoveButton = false;
	/**
	 * Drives the upload progress bar; each obtainData call creates a new timer and the dialog
	 * handlers cancel it.
	 */
	private Timer timer;
	/**
	 * Image source for the panel that holds the existing image in modes 0 and 2.
	 */
	private String mDirectUrl;

	/**
	 * Reads the mode and the existing-image source before onCreateView uses them. Mode 0 starts
	 * isNoChange true and mode 2 starts it false, which obtainData uses to assign the pid. The
	 * autofocus callback does nothing; it only gives surfaceChanged something to pass to
	 * autoFocus.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().getSupportFragmentManager().beginTransaction().add(this, FRAGMENT_TAG);
		direct = SharedPreferencesUtil.getDirect(getActivity(), "direct");
		if (direct == 0)
			isNoChange = true;
		if (direct == 2)
			isNoChange = false;
		mDirectUrl = SharedPreferencesUtil.getDirectUrl(getActivity(), "DirectUrl");

		mAutoFocusCallback = new Camera.AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
			}
		};
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mContentView != null) {
			return mContentView;
		}

		MainActivity activity = (MainActivity) getActivity();
		activity.setBackPressListener(this);
		mContentView = inflater.inflate(R.layout.fragment_takephoto, null);
		// Fixes the activity orientation, because surfaceChanged sets a fixed 90-degree preview
		// rotation and jpegCallback a matching image rotation, and neither reacts to the device
		// turning.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		token = SharePreferencePersistance.readString(getActivity(), "token", "");
		final RelativeLayout bar = (RelativeLayout) mContentView.findViewById(R.id.main_action_bar);
		ViewTreeObserver vto2 = bar.getViewTreeObserver();
		// Drag bounds are measured once after the first layout.
		// Example: 1920 px display, 144 px bar gives (1920 - 144 - 47) / 2 = 864. Both stay 0
		// until then.
		vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				bar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				barHeight = bar.getHeight();
				DisplayMetrics dm = getResources().getDisplayMetrics();
				screenWidth = dm.widthPixels;
				halfHeight = (dm.heightPixels - barHeight - 47) / 2;
			}
		});
		initViews(mContentView);
		// Mode 1: the camera goes in the top panel and a tip image in the bottom. isnew is set
		// before openCamera so that btnChange is hidden.
		if (direct == 1) {
			isnew = true;
			openCamera(true);
			botImageView.setVisibility(View.VISIBLE);

			botImageView.setImageResource(R.drawable.take_photo_down_tip);
		}

		if (direct == 2) {
			openCamera(true);
			botImageView.setVisibility(View.VISIBLE);
			botImagePath = mDirectUrl;
			ImageHelper.displayImage(botImagePath, botImageView);

		}

		if (direct == 0) {
			openCamera(false);
			topImageView.setVisibility(View.VISIBLE);
			topImagePath = mDirectUrl;
			ImageHelper.displayImage(topImagePath, topImageView);

		}
		application = (LocationApplication) getActivity().getApplication();

		// With GPS on but no cached address, the location client is started. Since the next check
		// then fails, both sites show the placeholder and the address overlays stay hidden. With a
		// cached address, it fills both sites and the shared coordinates.
		if (isGPSEnable() && application.defaultShowAddress == null) {
			application.mLocationClient.start();
		}
		if (isGPSEnable() && application.defaultShowAddress != null) {
			atxv_userSite.setText(application.defaultShowAddress);
			btxv_userSite.setText(application.defaultShowAddress);
			mLongitude = application.defaultLongitude;
			mLatitude = application.defaultLatitude;

		} else {
			atxv_userSite.setText(UNKOWN_LOCATION_TEXT);
			btxv_userSite.setText(UNKOWN_LOCATION_TEXT);
			aaddr.setVisibility(View.GONE);
			baddr.setVisibility(View.GONE);
		}
		// Hides the A overlays even when openCamera(true) has just shown them, so they appear only
		// after a shot.
		showUpVisiable(false);
		return mContentView;
	}

	/**
	 * Checks only the GPS provider, so a network-only location setting counts as disabled.
	 */
	private boolean isGPSEnable() {
		final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean isEnable = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

		Log.d("TakePhotoFragment", "isGPSEnable:" + isEnable);
		return isEnable;
	}

	private void initViews(View view) {
		((ImageView) view.findViewById(R.id.img_main_title)).setImageResource(R.drawable.actionbar_home);
		rl_a_label = (RelativeLayout) view.findViewById(R.id.rl_a_label);
		rl_b_label = (RelativeLayout) view.findViewById(R.id.rl_b_label);
		iv_a_label_xx = (ImageView) view.findViewById(R.id.iv_a_label_xx);
		iv_b_label_xx = (ImageView) view.findViewById(R.id.iv_b_label_xx);
		turnTop = (ImageView) view.findViewById(R.id.turn_top);
		turnBot = (ImageView) view.findViewById(R.id.turn_bot);
		cameraMenu = (Button) view.findViewById(R.id.camera_menu);
		cameraMenu.setVisibility(View.GONE);
		btn_camera = (Button) view.findViewById(R.id.btn_camera);

		shangheti = (RelativeLayout) view.findViewById(R.id.shangheti);
		newcamera = (RelativeLayout) view.findViewById(R.id.newcamera);
		xiaheti = (RelativeLayout) view.findViewById(R.id.xiaheti);
		btnChange = (Button) view.findViewById(R.id.btn_change);

		surfaceViewTopLayout = (RelativeLayout) view.findViewById(R.id.up_layout);
		surfaceViewBotLayout = (RelativeLayout) view.findViewById(R.id.down_layout);
		topImageView = (TouchImageView) view.findViewById(R.id.top_picture_iv);
		botImageView = (TouchImageView) view.findViewById(R.id.bot_picture_iv);

		topImageView.setOnTapListener(mImageTapListener);
		botImageView.setOnTapListener(mImageTapListener);

		aIcon = (LinearLayout) view.findViewById(R.id.a_icon);
		bIcon = (LinearLayout) view.findViewById(R.id.b_icon);
		aaddr = (RelativeLayout) view.findViewById(R.id.ll_aaddr);
		baddr = (RelativeLayout) view.findViewById(R.id.ll_baddr);

		aaddr.setOnTouchListener(this);
		baddr.setOnTouchListener(this);
		ImageView auserIcon = (ImageView) view.findViewById(R.id.aimg_userIcon);
		ImageView buserIcon = (ImageView) view.findViewById(R.id.bimg_userIcon);
		TextView auserName = (TextView) view.findViewById(R.id.atxv_userName);
		TextView buserName = (TextView) view.findViewById(R.id.btxv_userName);

		String userIcon = SharePreferencePersistance.readString(getActivity(), "userIconPath", "");
		String userName = SharePreferencePersistance.readString(getActivity(), "nickName", "");
		ImageHelper.displayUserIcon(auserIcon, userIcon);
		ImageHelper.displayUserIcon(buserIcon, userIcon);
		auserName.setText(userName);
		buserName.setText(userName);
		atxv_userSite = (TextView) view.findViewById(R.id.atxv_userSite);
		btxv_userSite = (TextView) view.findViewById(R.id.btxv_userSite);
		atxv_userlabel = (TextView) view.findViewById(R.id.atxv_userlabel);

		atxv_userlabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TDReporter.reportEventStart(getActivity(), R.string.label, R.string.label);
				// Builds a fresh dialog on each tap. Clearing FLAG_ALT_FOCUSABLE_IM lets the soft
				// keyboard appear for the EditText in the custom content.
				final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
				dialog.show();
				Window window = dialog.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				window.setContentView(R.layout.dialog_writeyourmood);
				aet_write_your_mood = (EditText) window.findViewById(R.id.et_write_your_mood);
				Button btn_confirm_mood = (Button) window.findViewById(R.id.btn_confirm_mood);
				Button btn_cancel_mood = (Button) window.findViewById(R.id.btn_cancel_mood);
				btn_cancel_mood.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						closeInput();
						dialog.dismiss();

					}
				});
				btn_confirm_mood.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						closeInput();
						dialog.dismiss();
						String label = aet_write_your_mood.getText().toString();
						// Both label dialogs save under the same topmood key and read it straight
						// back, so the key holds whichever label was confirmed last.
						SharedPreferencesUtil.saveAppInfo(getActivity(), "topmood", label);
						onUplabelUpdate();

					}
				});
			}
		});

		btxv_userlabel = (TextView) view.findViewById(R.id.btxv_userlabel);
		btxv_userlabel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TDReporter.reportEventStart(getActivity(), R.string.label, R.string.label);
				final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
				dialog.show();
				Window window = dialog.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				window.setContentView(R.layout.dialog_writeyourmood);
				aet_write_your_mood = (EditText) window.findViewById(R.id.et_write_your_mood);
				Button btn_confirm_mood = (Button) window.findViewById(R.id.btn_confirm_mood);
				Button btn_cancel_mood = (Button) window.findViewById(R.id.btn_cancel_mood);
				btn_cancel_mood.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						closeInput();
						dialog.dismiss();

					}
				});
				btn_confirm_mood.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						closeInput();
						dialog.dismiss();
						String label = aet_write_your_mood.getText().toString();
						// Saved under the same topmood key as the A label, then read back by
						// onDownlabelUpdate.
						SharedPreferencesUtil.saveAppInfo(getActivity(), "topmood", label);
						onDownlabelUpdate();

					}
				});
			}

		});

		tv_submit = (TextView) view.findViewById(R.id.tv_submit);
		ClickListener mListener = new ClickListener();
		cameraMenu.setOnClickListener(mListener);
		turnTop.setOnClickListener(mListener);
		turnBot.setOnClickListener(mListener);
		shangheti.setOnClickListener(mListener);
		xiaheti.setOnClickListener(mListener);
		newcamera.setOnClickListener(mListener);
		btn_camera.setOnClickListener(mListener);
		tv_submit.setOnClickListener(mListener);
		btnChange.setOnClickListener(mListener);
		aIcon.setOnTouchListener(this);
		bIcon.setOnTouchListener(this);
		atxv_userSite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TDReporter.reportEventStart(getActivity(), R.string.addr, R.string.addr);
				// Records which panel the location screen is choosing for (1 for A, 2 for B)
				// before starting it.
				SharedPreferencesUtil.saveAppInfo(getActivity(), "upordown", "1");
				FragmentStarter.startLocationFragment(TakePhotoFragment.this);
			}
		});
		btxv_userSite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TDReporter.reportEventStart(getActivity(), R.string.addr, R.string.addr);
				SharedPreferencesUtil.saveAppInfo(getActivity(), "upordown", "2");
				FragmentStarter.startLocationFragment(TakePhotoFragment.this);
			}
		});

		rl_a_label.setOnTouchListener(this);
		rl_b_label.setOnTouchListener(this);
		// Both overlay sets start hidden. openCamera and the shutter handler show them again.
		showUpVisiable(false);
		showDownVisiable(false);

		iv_a_label_xx.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rl_a_label.setVisibility(View.GONE);

			}
		});
		iv_b_label_xx.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				rl_b_label.setVisibility(View.GONE);
			}
		});
		view.findViewById(R.id.iv_a_site_xx).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resetting the text to the placeholder, and not only hiding the overlay, is what
				// makes obtainData send no site for this panel.
				atxv_userSite.setText(UNKOWN_LOCATION_TEXT);
				aaddr.setVisibility(View.GONE);
			}
		});
		view.findViewById(R.id.iv_b_site_xx).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				btxv_userSite.setText(UNKOWN_LOCATION_TEXT);
				baddr.setVisibility(View.GONE);
			}
		});
	}

	/** 标签地址右键菜单 */
	private View mChooseTagAddressMenuView = null;
	/**
	 * Toggles the single tag/address menu in the tapped photo's panel: a second tap in the same
	 * panel removes it, and a tap in the other panel moves it there. The menu is centered
	 * horizontally on the tap and sits above it. Example: parent 1080 px, menu 200 px wide, tap x
	 * 1050; since 1050 + 100 > 1080, x becomes 980 and the menu's left edge 880. A tap at y 40
	 * with a 120 px tall menu moves y to 120, so the menu top is 0.
	 */
	private OnTapListener mImageTapListener = new OnTapListener() {

		@Override
		public void onTap(View view, float x, float y) {
			final RelativeLayout layout = (RelativeLayout) view.getParent();
			if (mChooseTagAddressMenuView == null || mChooseTagAddressMenuView.getParent() != layout) {// 创建右键菜单
				final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.address_tag_select_menu_width),
						getResources().getDimensionPixelSize(R.dimen.address_tag_select_menu_height));
				layout.addView(createTagAddressMenu(), layoutParams);
			} else if (mChooseTagAddressMenuView.getParent() == layout) {// 取消右键菜单
				layout.removeView(mChooseTagAddressMenuView);
				return;
			}
			final int parentWidth = layout.getWidth();
			final int width = getResources().getDimensionPixelSize(R.dimen.address_tag_select_menu_width);
			final int height = getResources().getDimensionPixelSize(R.dimen.address_tag_select_menu_height);

			// 右键菜单x位置调整
			if (x + width / 2 > parentWidth) {
				x = parentWidth - width / 2;
			}
			if (x < width / 2) {
				x = width / 2;
			}

			// 右键菜单y位置调整
			if (y < height) {
				y = height;
			}

			mUserChooseXPosition = (int) x;
			mUserChooseYPosition = (int) y;
			setViewPosition(mChooseTagAddressMenuView, (int) x - width / 2, (int) y - height);
		}
	};

	/**
	 * Places the A or B label or address overlay at the recorded tap point, choosing the panel by
	 * whether the menu's parent is the top layout, then detaches the menu. A click with any other
	 * id only detaches it.
	 */
	private View.OnClickListener mChooseTagAddressMenuListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.take_photo_choose_tag_menu:// 添加标签
				if (mChooseTagAddressMenuView.getParent() == surfaceViewTopLayout) {
					rl_a_label.setVisibility(View.VISIBLE);
					setViewPosition(rl_a_label, mUserChooseXPosition, mUserChooseYPosition);
				} else {
					rl_b_label.setVisibility(View.VISIBLE);
					setViewPosition(rl_b_label, mUserChooseXPosition, mUserChooseYPosition);
				}
				break;
			case R.id.take_photo_choose_adress_menu:// 添加地址
				if (mChooseTagAddressMenuView.getParent() == surfaceViewTopLayout) {
					aaddr.setVisibility(View.VISIBLE);
					setViewPosition(aaddr, mUserChooseXPosition, mUserChooseYPosition);
				} else {
					baddr.setVisibility(View.VISIBLE);
					setViewPosition(baddr, mUserChooseXPosition, mUserChooseYPosition);
				}
				break;

			default:
				break;
			}

			final ViewGroup viewGroup = (ViewGroup) mChooseTagAddressMenuView.getParent();
			// 点击成功后移除右键菜单
			viewGroup.removeView(mChooseTagAddressMenuView);
		}
	};

	/**
	 * Inflates the menu once and reuses it. It must first be detached from any current parent,
	 * because addView refuses a view that already has one.
	 */
	private View createTagAddressMenu() {
		if (mChooseTagAddressMenuView == null) {
			mChooseTagAddressMenuView = View.inflate(getActivity(), R.layout.takephoto_choose_tag_address_menu, null);
			mChooseTagAddressMenuView.findViewById(R.id.take_photo_choose_tag_menu).setOnClickListener(mChooseTagAddressMenuListener);
			mChooseTagAddressMenuView.findViewById(R.id.take_photo_choose_adress_menu).setOnClickListener(mChooseTagAddressMenuListener);
		}

		if (mChooseTagAddressMenuView.getParent() != null) {
			final ViewGroup viewGroup = (ViewGroup) mChooseTagAddressMenuView.getParent();
			viewGroup.removeView(mChooseTagAddressMenuView);
		}
		return mChooseTagAddressMenuView;
	}

	/**
	 * Pulls the view back so its right and bottom edges stay inside the parent, then positions it
	 * by top-left margins; negative coordinates are not clamped. Example: parent 1080 px wide,
	 * view 300 px, x 900; since 900 + 300 > 1080, x becomes 780. The view must already be a child
	 * of a RelativeLayout.
	 */
	private void setViewPosition(View view, int x, int y) {
		final ViewGroup parent = (ViewGroup) view.getParent();
		x = x + view.getWidth() > parent.getWidth() ? parent.getWidth() - view.getWidth() : x;
		y = y + view.getHeight() > parent.getHeight() ? parent.getHeight() - view.getHeight() : y;
		final RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) view.getLayoutParams();
		layoutParams.setMargins(x, y, 0, 0);
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Dispatches all panel buttons by view id.
	 */
	private class ClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.camera_menu:
				shangheti.setVisibility(View.VISIBLE);
				xiaheti.setVisibility(View.VISIBLE);
				newcamera.setVisibility(View.VISIBLE);

				cameraMenu.setVisibility(View.GONE);
				break;
			case R.id.shangheti:
				openCamera(true);
				break;
			case R.id.newcamera:
				isnew = true;
				openCamera(true);
				botImageView.setVisibility(View.GONE);
				break;
			case R.id.xiaheti:
				openCamera(false);
				break;
			// No break: both lens buttons flip isFrontCamera and rebuild the preview for the
			// current panel, so surfaceCreated opens the other lens.
			case R.id.turn_top:

			case R.id.turn_bot:
				isFrontCamera = !isFrontCamera;
				if (mSurfaceView != null) {
					openCamera(isOpenUpCamera);
				} else {
					Toast.makeText(getActivity(), "请打开预览画面", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.btn_camera:
				// The picture arrives later in jpegCallback; the overlays for the shot panel are
				// shown right away.
				if (!OnclickUtils.isFastDoubleClick()) {
					if (mCamera != null) {
						takePhpto();
						btnChange.setVisibility(View.GONE);
						if (isOpenUpCamera) {
							turnTop.setVisibility(View.GONE);
							showUpVisiable(true);
						} else {
							turnBot.setVisibility(View.GONE);
							showDownVisiable(true);
						}
					}
				}
				break;
			// Moves the camera to the other panel and shows the opposite panel's stored image
			// source in the panel it left. The flags set here change which PictureInfo gets the
			// pid.
			case R.id.btn_change:
				if (isOpenUpCamera) {
					isChange = true;
					isNoChange = true;
					openCamera(false);
					topImageView.setVisibility(View.VISIBLE);
					ImageHelper.displayImage(botImagePath, topImageView);

				} else {
					isChange = false;
					isNoChange = false;
					openCamera(true);
					botImageView.setVisibility(View.VISIBLE);
					ImageHelper.displayImage(topImagePath, botImageView);
				}

				break;
			case R.id.tv_submit:
				TDReporter.reportEventStart(getActivity(), R.string.submit, R.string.submit);
				if (!OnclickUtils.isFastDoubleClick()) {
					File file1 = null;
					File file2 = null;
					// Renders each panel at the preview frame size into a timestamped JPEG under
					// the external photos directory, then compresses it. If storage is not
					// mounted, nothing new is rendered, and an IOException abandons the submit.
					try {
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							File sdcardDir = Environment.getExternalStorageDirectory();
							String path = sdcardDir.getPath() + "/双拼/photos/";
							File f = new File(path);
							if (!f.exists()) {
								f.mkdirs();
							}
							bitmapTop = topImageView.creatNewPhoto(takePictureWidth, takePictureHeight);
							bitmap2Bot = botImageView.creatNewPhoto(takePictureWidth, takePictureHeight);
							if (bitmapTop != null) {
								file1 = new File(f, System.currentTimeMillis() + ".jpg");
								BitmapUtil.saveBitmap2JPGFile(bitmapTop, file1);
								compressFile1 = BitmapUtil.compressImageFile(getActivity(), file1, false, 3 * 1024, 1024, true);
							}

							if (bitmap2Bot != null) {

								file2 = new File(f, System.currentTimeMillis() + ".jpg");
								BitmapUtil.saveBitmap2JPGFile(bitmap2Bot, file2);
								compressFile2 = BitmapUtil.compressImageFile(getActivity(), file2, false, 3 * 1024, 1024, true);
							}

						}
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
					// Sends whichever panels produced a bitmap; if neither did, no upload starts.
					if (bitmapTop != null && bitmap2Bot != null) {
						obtainData(compressFile1, compressFile2);
					} else if (bitmapTop != null && bitmap2Bot == null) {
						obtainData(compressFile1, null);
					} else if (bitmapTop == null && bitmap2Bot != null) {
						obtainData(null, compressFile2);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 打开camera，是否打开上拼图
	 *
	 * @param isTop
	 */
	private void openCamera(boolean isTop) {
		// btnChange is offered only when not shooting a new pair. Removing the old SurfaceView
		// destroys its surface, and surfaceDestroyed releases the camera so that surfaceCreated
		// for the new view can open it again.
		if (isnew) {
			btnChange.setVisibility(View.GONE);
		} else {
			btnChange.setVisibility(View.VISIBLE);
		}

		isOpenUpCamera = isTop;
		if (mSurfaceView != null) {
			ViewGroup viewGroup = (ViewGroup) mSurfaceView.getParent();
			viewGroup.removeView(mSurfaceView);
			mSurfaceView = null;
		}
		mSurfaceView = new SurfaceView(getActivity());
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if (isOpenUpCamera) {
			// Index 0 puts the preview beneath the panel's image view and overlays.
			surfaceViewTopLayout.addView(mSurfaceView, 0, layoutParams);
			topImageView.setVisibility(View.GONE);
			isShowTopImage = false;
			showUpVisiable(true);
			turnTop.setVisibility(View.VISIBLE);
			turnBot.setVisibility(View.GONE);
		} else {
			surfaceViewBotLayout.addView(mSurfaceView, 0, layoutParams);
			botImageView.setVisibility(View.GONE);
			isShowBotImage = false;
			turnTop.setVisibility(View.GONE);
			turnBot.setVisibility(View.VISIBLE);

			// The bottom branch hides the B overlays while the preview runs, unlike the top
			// branch, which shows the A overlays.
			showDownVisiable(false);
		}
		mSurfaceView.getHolder().addCallback(surfaceCallback);
		shangheti.setVisibility(View.GONE);
		xiaheti.setVisibility(View.GONE);
		newcamera.setVisibility(View.GONE);
		btn_camera.setVisibility(View.VISIBLE);
	}

	/**
	 * Owns the Camera for the current SurfaceView: it is opened in surfaceCreated, configured and
	 * started in surfaceChanged, and released in surfaceDestroyed.
	 */
	SurfaceHolder.Callback surfaceCallback = new Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Releasing here lets the next SurfaceView open a camera again, since Camera.open
			// fails while this process still holds it.
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				CameraInfo cameraInfo = new CameraInfo();

				// Opens the first camera whose facing matches isFrontCamera. If none matches,
				// mCamera stays null and setPreviewDisplay throws; the outer catch then shows the
				// permission toast, as it does when Camera.open throws.
				for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
					Camera.getCameraInfo(i, cameraInfo);
					if (isFrontCamera && (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)) {// 打开前置相机
						mCamera = Camera.open(i);

						if (mCamera == null) {
							return;
						}
						break;
					} else if (!isFrontCamera && (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK)) {// 打开后置相机
						mCamera = Camera.open(i);

						if (mCamera == null) {
							return;
						}
						break;
					}
				}

				try {
					// 通过surfaceview显示取景画面
					mCamera.setPreviewDisplay(holder);
				} catch (IOException ex) {
					mCamera.release();
					mCamera = null;
				}
			} catch (Exception e) {
				Toast.makeText(getActivity(), "您未开启相机权限", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (mCamera == null || mSurfaceView == null)
				return;

			Camera.Parameters params = mCamera.getParameters();
			params.setPictureFormat(PixelFormat.JPEG);
			// One specific Build.PRODUCT value uses 270 degrees for the front camera; every other
			// case uses 90, matching the rotation applied in jpegCallback.
			if (Build.PRODUCT.equals("koobee M2") && isFrontCamera) {
				mCamera.setDisplayOrientation(270);
			} else {
				mCamera.setDisplayOrientation(90);
			}
			mCamera.setParameters(params);

			// 图片大小设为预览大小
			Size preSize = params.getPreviewSize();
			Size picSize = params.getPictureSize();
			// Capture at the preview size, where the camera supports it, so the JPEG has the same
			// aspect ratio as what was shown. The matrix in jpegCallback relies on this when it
			// scales by bitmap height.
			if (params.getSupportedPictureSizes().contains(preSize)) {
				params.setPictureSize(preSize.width, preSize.height);
				mCamera.setParameters(params);
			}

			Log.d("camera", "preSize:" + preSize.width + ":" + preSize.height);
			Log.d("camera", "picSize:" + picSize.width + ":" + picSize.height);
			// 局部显示
			ViewGroup parentLay = (ViewGroup) mSurfaceView.getParent();

			// Fits the preview to the panel width and center-crops it vertically with negative
			// margins. Example: panel 1080x864, preview 1280x720 gives height2 = 1080 * 1280 / 720
			// = 1920 and topMargin = (1920 - 864) / 2 = 528, so 528 px are cut off above and
			// below.
			int topMargin = 0;
			int height2 = (int) (parentLay.getWidth() * ((float) preSize.width / (float) preSize.height));
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(parentLay.getWidth(), height2);
			topMargin = (height2 - parentLay.getHeight()) / 2;
			layoutParams.setMargins(0, -topMargin, 0, -topMargin);
			// The panel size, not the preview size, becomes the frame for jpegCallback, for submit
			// rendering and for normalized overlay positions.
			takePictureWidth = parentLay.getWidth();
			takePictureHeight = parentLay.getHeight();
			Log.e("takePictureWidth----", takePictureWidth + "");
			Log.e("takePictureHeight----", takePictureHeight + "");
			mSurfaceView.setLayoutParams(layoutParams);

			// autoFocus is requested once per surface change, after startPreview, since the Camera
			// API needs a running preview for it.
			mCamera.startPreview();
			mCamera.autoFocus(mAutoFocusCallback);
		}
	};

	/**
	 * Requests only the JPEG callback; the shutter and raw callbacks are null.
	 */
	private void takePhpto() {

		if (mCamera != null) {
			mCamera.takePicture(null, null, jpegCallback);
		}
	}

	/**
	 * Maps the decoded JPEG onto the panel frame in four steps: center it on the panel, mirror
	 * front-camera shots, rotate 90 degrees about the panel center, then scale so the bitmap
	 * height, now horizontal, equals the panel width. Example: a 1280x720 bitmap in a 1080x864
	 * panel is translated by (-100, 72), rotated, and scaled by 1080 / 720 = 1.5, giving a
	 * 1080x1920 image centered on the panel.
	 */
	Camera.PictureCallback jpegCallback = new PictureCallback() {
		Bitmap bitmap;

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// 图片处理
				Matrix matrix = new Matrix();
				matrix.reset();

				matrix.postTranslate(takePictureWidth / 2 - bitmap.getWidth() / 2, takePictureHeight / 2 - bitmap.getHeight() / 2);

				Log.d("camera", "imageSize:" + bitmap.getWidth() + ":" + bitmap.getHeight());

				// 如果是前置摄像头，则需要Y轴翻转一下，
				if (isFrontCamera) {
					matrix.postScale(-1, 1);
					matrix.postTranslate(takePictureWidth, 0);
				}

				// 旋转90度，中点为屏幕中点
				if (Build.PRODUCT.equals("koobee M2")) {
					matrix.postRotate(-90f, takePictureWidth / 2, takePictureHeight / 2);
				} else {
					matrix.postRotate(90f, takePictureWidth / 2, takePictureHeight / 2);
				}

				// 缩放图片，以显示的框体比例为基础
				// 宽度变为原来屏幕的宽度
				float picScale = (float) takePictureWidth / bitmap.getHeight();
				matrix.postScale(picScale, picScale, takePictureWidth / 2, takePictureHeight / 2);
				// Front-camera shots get an extra vertical shift, which differs between the top
				// and bottom panels.
				if (isFrontCamera) {
					if (isOpenUpCamera) {
						matrix.postTranslate(0, takePictureHeight / 2 + takePictureHeight - bitmap.getWidth() * picScale / 2);
					} else {
						matrix.postTranslate(0, -(bitmap.getWidth() * picScale - takePictureHeight) / 2);
					}
				}

				if (isOpenUpCamera) {
					topImageView.setImageBitmap(bitmap);
					topImageView.setMatrix(matrix);
					topImageView.setVisibility(View.VISIBLE);
					isShowTopImage = true;
				} else {
					botImageView.setImageBitmap(bitmap);
					botImageView.setMatrix(matrix);
					botImageView.setVisibility(View.VISIBLE);
					isShowBotImage = true;
				}
				// 隐藏相机取景画面
				ViewGroup viewGroup = (ViewGroup) mSurfaceView.getParent();
				viewGroup.removeView(mSurfaceView);
				mSurfaceView = null;

			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "内存不足!", Toast.LENGTH_SHORT).show();
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Modes 0 and 2 need one shot, so the first photo enables submit and disables the
			// shutter and the menu.
			if (direct == 0 || direct == 2) {

				tv_submit.setVisibility(View.VISIBLE);
				btn_camera.setVisibility(View.GONE);
				btn_camera.setClickable(false);
				cameraMenu.setVisibility(View.GONE);
				cameraMenu.setClickable(false);
			}
			// Mode 1 needs both panels. After the first shot with isnew set, the bottom camera
			// opens automatically and the top bitmap is also kept as a string in topImagePath for
			// btn_change. Otherwise the menu appears so the user can choose the next panel.
			if (direct == 1) {
				if (isShowTopImage == true && isShowBotImage == true) {
					tv_submit.setVisibility(View.VISIBLE);
					btn_camera.setVisibility(View.GONE);
					btn_camera.setClickable(false);
					cameraMenu.setVisibility(View.GONE);
					cameraMenu.setClickable(false);
				} else {
					tv_submit.setVisibility(View.GONE);
					if (isnew == true) {
						openCamera(false);
						topImagePath = BitmapUtil.convertIconToString(bitmap);
					} else {
						btn_camera.setVisibility(View.GONE);
						cameraMenu.setVisibility(View.VISIBLE);
						turnTop.setVisibility(View.GONE);
						turnBot.setVisibility(View.GONE);

					}

				}
			}

		}
	};

	/**
	 * Shows a non-cancelable upload dialog, builds one PictureInfo per panel (rank 1 for A, 2 for
	 * B) and passes both, with the given files, to UserController.release; either file may be
	 * null. The dialog's main text doubles as its state: it decides whether a tap is ignored,
	 * retries with the same compressed files, or ends the screen.
	 */
	public void obtainData(File file1, File file2) {
		if (!NetworkUtil.isNetworkConnected(this.getActivity())) {
			NetWorkTipUtil.showDialog(this.getActivity());
		} else {

			LayoutInflater inflater = getLayoutInflater(getArguments());
			final View layout = inflater.inflate(R.layout.dialog_upload, null);

			final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			dialog.setContentView(layout);
			bar = (NumberProgressBar) layout.findViewById(R.id.numberbar);
			bar.setOnProgressBarListener(new OnProgressBarListener() {

				@Override
				public void onProgressChange(int current, int max) {

				}
			});
			// The timer runs on its own thread, so each tick posts the increment to the UI thread
			// and is skipped once the fragment has no activity. It adds 10 every 100 ms until a
			// handler cancels it.
			timer = new Timer();
			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								bar.incrementProgressBy(10);
							}
						});
					}
				}
			};
			timer.schedule(timerTask, 0, 100);
			iv_upload = (ImageView) layout.findViewById(R.id.iv_upload);
			tv_upload = (TextView) layout.findViewById(R.id.tv_uploading);
			tv_cancel = (TextView) layout.findViewById(R.id.tv_cancel);
			iv_upload.setBackgroundResource(R.drawable.uploading);
			tv_upload.setClickable(true);
			tv_upload.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// While the text reads "sending", taps are ignored. After a failure it reads
					// "try again" and a tap resubmits; after success it reads "OK" and a tap calls
					// finishFragment twice.
					if (tv_upload.getText().equals("发送中···")) {
						tv_upload.setClickable(false);
					} else {
						dialog.dismiss();
						timer.cancel();

						if (tv_upload.getText().equals("再试一次")) {
							tv_cancel.setVisibility(View.GONE);
							if (bitmapTop != null && bitmap2Bot != null) {
								obtainData(compressFile1, compressFile2);
							} else if (bitmapTop != null && bitmap2Bot == null) {
								obtainData(compressFile1, null);
							} else if (bitmapTop == null && bitmap2Bot != null) {
								obtainData(null, compressFile2);
							}
						} else {
							finishFragment();
							finishFragment();
						}
					}

					tv_upload.setClickable(true);

				}
			});
			tv_cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
					timer.cancel();
				}
			});
			PictureInfo pictureInfo = new PictureInfo();
			pictureInfo.rank = 1;
			// The pid from preferences goes to the panel that holds the existing image. Mode 0
			// sets isNoChange, so A gets it. Mode 2 leaves both flags false, so B gets it. Mode 1
			// gives both panels 0. After btn_change from the top camera both flags are true, so A
			// gets it.
			if ((direct == 0 && isChange == true) || isNoChange == true) {
				pictureInfo.pid = SharedPreferencesUtil.getDirect(getActivity(), "pid");
			} else {
				pictureInfo.pid = 0;
			}
			// Positions are sent as fractions of the panel frame; for example, an avatar at x 540
			// in a 1080 px panel gives 0.5. While takePictureWidth is still 0, the float division
			// yields infinity or NaN instead of throwing.
			pictureInfo.xavatar = aIcon.getX() / takePictureWidth;
			pictureInfo.yavatar = aIcon.getY() / takePictureHeight;
			String aLocationSite = atxv_userSite.getText().toString();

			// A site counts only if it is non-empty and is not one of the two placeholder texts;
			// otherwise the site and its coordinates are sent as empty and zero.
			if (!StringUtil.isEmpty(aLocationSite) && !aLocationSite.equals(UNKOWN_LOCATION_TEXT) && !aLocationSite.equals("请设置地址")) {
				pictureInfo.site = aLocationSite;
				pictureInfo.xsite = aaddr.getX() / takePictureWidth;
				pictureInfo.ysite = aaddr.getY() / takePictureHeight;
				pictureInfo.longitude = mLongitude;
				pictureInfo.latitude = mLatitude;
			} else {

				pictureInfo.site = "";
				pictureInfo.xsite = 0;
				pictureInfo.ysite = 0;
				pictureInfo.longitude = 0;
				pictureInfo.latitude = 0;
			}
			pictureInfo.xlabel = rl_a_label.getX() / takePictureWidth;
			pictureInfo.ylabel = rl_a_label.getY() / takePictureHeight;
			pictureInfo.content = atxv_userlabel.getText().toString();
			// The label placeholder text is sent as empty content.
			if (pictureInfo.content.equals("#点击输入文字#")) {
				pictureInfo.content = "";
			}

			PictureInfo pictureInfo2 = new PictureInfo();
			pictureInfo2.rank = 2;
			// && binds tighter than ||, so this reads as (direct 2 and not changed) or (isNoChange
			// false and not mode 1).
			if ((direct == 2 && isChange == false) || isNoChange == false && direct != 1) {
				pictureInfo2.pid = SharedPreferencesUtil.getDirect(getActivity(), "pid");
			} else {
				pictureInfo2.pid = 0;
			}
			pictureInfo2.xavatar = bIcon.getX() / takePictureWidth;
			pictureInfo2.yavatar = bIcon.getY() / takePictureHeight;
			String bLocationSite = btxv_userSite.getText().toString();

			if (!StringUtil.isEmpty(bLocationSite) && !bLocationSite.equals(UNKOWN_LOCATION_TEXT) && !bLocationSite.equals("请设置地址")) {
				pictureInfo2.site = bLocationSite;
				pictureInfo2.xsite = baddr.getX() / takePictureWidth;
				pictureInfo2.ysite = baddr.getY() / takePictureHeight;
				pictureInfo2.longitude = mLongitude;
				pictureInfo2.latitude = mLatitude;
			} else {
				pictureInfo2.site = "";
				pictureInfo2.xsite = 0;
				pictureInfo2.ysite = 0;
				pictureInfo2.longitude = 0;
				pictureInfo2.latitude = 0;

			}
			pictureInfo2.xlabel = rl_b_label.getX() / takePictureWidth;
			pictureInfo2.ylabel = rl_b_label.getY() / takePictureHeight;
			pictureInfo2.content = btxv_userlabel.getText().toString();
			if (pictureInfo2.content.equals("#点击输入文字#")) {
				pictureInfo2.content = "";
			}
			List<PictureInfo> pictureInfos = new ArrayList<PictureInfo>();
			pictureInfos.add(pictureInfo);
			pictureInfos.add(pictureInfo2);

			UserController.getInstance().release(getActivity(), token, pictureInfo, pictureInfo2, file1, file2, new MultipartDataRequestTask.MultipartRequestCallBack<ReleaseResponse>() {

				@Override
				public ReleaseResponse parseMultipartDataInBackground(String response) throws Throwable {
					Log.d("test", "ReleaseResponse response:" + response);
					JSONObject resJson = new JSONObject(response);
					// The code field is a string converted to int, and a non-OK code becomes a
					// ServerException carrying data.msg. The data object must be present even on
					// success, since getJSONObject throws when it is missing. Success returns
					// null, so the success handler receives no response object.
					final int code = Integer.parseInt(resJson.getString("code"));
					JSONObject data = resJson.getJSONObject("data");
					if (code != ResultCode.OK.code) {
						throw new ServerException(code, data.getString("msg"));
					}
					return null;
				}

				@Override
				public void onPostMultipartDataSuccess(ReleaseResponse data) {
					// Sets the dialog text that the tap handler treats as finished, then
					// broadcasts the release action.
					iv_upload.setBackgroundResource(R.drawable.upload_success);
					tv_upload.setText("好的");

					sendReleaseBroadcast(getActivity());

				}

				@Override
				public void onPostMultipartDataException(Throwable throwable) {

					throwable.printStackTrace();
					if (throwable instanceof ServerException) {
						ServerException exception = (ServerException) throwable;
						// Code 3 closes the dialog and opens login instead of offering a retry.
						if (exception.getCode() == 3) {
							dialog.dismiss();
							timer.cancel();
							Toast.makeText(getActivity(), "请重新登录", Toast.LENGTH_SHORT).show();
							FragmentStarter.startLoginFragment(TakePhotoFragment.this);
							return;
						}
					}
					// Every other failure, including parse errors, switches the dialog to its
					// retry state with the cancel option visible.
					tv_cancel.setVisibility(View.VISIBLE);
					iv_upload.setBackgroundResource(R.drawable.upload_error);
					tv_upload.setText("再试一次");

				}
			});
		}
	}

	/**
	 * Sends an implicit broadcast that carries only an action, so any receiver registered for that
	 * action gets it.
	 */
	private void sendReleaseBroadcast(Context context) {
		Intent intent = new Intent(); // 创建intent对象
		intent.setAction("cn.zalvovo.release");
		context.sendBroadcast(intent);
	}

	/**
	 * Sets the A site text and overwrites the coordinates shared with the B panel.
	 */
	public void onUpdate(double longititude, double latitude, String addr) {

		atxv_userSite.setText(addr);
		mLongitude = longititude;

		mLatitude = latitude;
	}

	public void onDowndate(double longititude, double latitude, String addr) {
		btxv_userSite.setText(addr);
		mLongitude = longititude;
		mLatitude = latitude;
	}

	/**
	 * Both label updaters read the same topmood key, so each shows the most recently confirmed
	 * label text.
	 */
	public void onUplabelUpdate() {
		String label = SharedPreferencesUtil.getAppInfo(getActivity(), "topmood");
		atxv_userlabel.setText(label);
	}

	public void onDownlabelUpdate() {
		String label = SharedPreferencesUtil.getAppInfo(getActivity(), "topmood");
		btxv_userlabel.setText(label);
	}

	private void showUpVisiable(boolean visiable) {

		if (visiable) {
			aIcon.setVisibility(View.VISIBLE);
			aaddr.setVisibility(View.VISIBLE);
			rl_a_label.setVisibility(View.VISIBLE);
		} else {
			aIcon.setVisibility(View.GONE);
			aaddr.setVisibility(View.GONE);
			rl_a_label.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike showUpVisiable, this also toggles the B label text view itself.
	 */
	private void showDownVisiable(boolean visiable) {
		if (visiable) {
			bIcon.setVisibility(View.VISIBLE);
			baddr.setVisibility(View.VISIBLE);
			btxv_userlabel.setVisibility(View.VISIBLE);
			rl_b_label.setVisibility(View.VISIBLE);
		} else {
			bIcon.setVisibility(View.GONE);
			baddr.setVisibility(View.GONE);
			btxv_userlabel.setVisibility(View.GONE);
			rl_b_label.setVisibility(View.GONE);
		}
	}

	/** 隐藏键盘 */
	private void closeInput() {
		// Uses the token of the last label dialog's EditText, so it only works after a label
		// dialog has been opened.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(aet_write_your_mood.getWindowToken(), 0);
	}

	/**
	 * Drags the avatar, address and label overlays by rewriting their left and top margins.
	 * Example: down at raw x 500, then a move to 520, gives dx 20, so a view at left 100 moves to
	 * 120. With screenWidth 1080 and a 200 px wide view, a left of 950 is pulled back to 880. Only
	 * moves are consumed; down and other actions return false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		final int action = event.getAction();
		switch (action) {

		case MotionEvent.ACTION_DOWN:

			lastX = (int) event.getRawX(); // 获取触摸事件触摸位置的原始X坐标
			lastY = (int) event.getRawY();

			break;

		case MotionEvent.ACTION_MOVE:

			int dx = (int) event.getRawX() - lastX;

			int dy = (int) event.getRawY() - lastY;

			// Drag by raw-coordinate deltas and clamp the view inside screenWidth x halfHeight.
			// lastX/lastY are updated after each move, so every delta is incremental.
			left = v.getLeft() + dx;

			top = v.getTop() + dy;

			int right = v.getRight() + dx;

			int bottom = v.getBottom() + dy;
			if (left < 0) {
				left = 0;
				right = left + v.getWidth();
			}
			if (left >= screenWidth - v.getWidth()) {
				left = screenWidth - v.getWidth();
				right = left + v.getWidth();
			}
			if (right > screenWidth) {
				right = screenWidth;
				left = right - v.getWidth();
			}

			if (top <= 0) {
				top = 0;
				bottom = top + v.getHeight();
			}
			if (top >= halfHeight - v.getHeight()) {
				top = halfHeight - v.getHeight();
				bottom = top + v.getHeight();
			}
			if (bottom > halfHeight) {
				bottom = halfHeight;
				top = bottom - v.getHeight();
			}

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
			layoutParams.leftMargin = left;
			layoutParams.topMargin = top;
			v.setLayoutParams(layoutParams);
			lastX = (int) event.getRawX();
			lastY = (int) event.getRawY();

			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Asks whether to abandon the current pair; confirming calls finishFragment twice, as the
	 * upload dialog does after success. The width uses integer division first: a 1080 px wide
	 * display gives 1080 / 10 * 6 = 648.
	 */
	public void showDialog() {

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View mView = inflater.inflate(R.layout.dialog, null);

		// 通过AlertDialog创建dialog界面
		final Dialog dialog = new android.app.AlertDialog.Builder(getActivity()).create();
		dialog.show();

		dialog.setContentView(mView);

		// 通过WindowManager自适应屏幕
		WindowManager windowManager = getActivity().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		dialog.getWindow().setLayout((display.getWidth()) / 10 * 6, (display.getHeight()) / 6);

		TextView tv_title = (TextView) mView.findViewById(R.id.tv_title);
		tv_title.setVisibility(View.GONE);

		RelativeLayout cancel_dialog = (RelativeLayout) mView.findViewById(R.id.cancel_dialog);
		cancel_dialog.setBackgroundResource(R.color.fragment_bg);
		TextView dialgMsg = (TextView) mView.findViewById(R.id.tv_content);
		TextView cancel = (Button) mView.findViewById(R.id.cancel);
		TextView sure = (Button) mView.findViewById(R.id.sure);
		dialgMsg.setText("是否放弃当前双拼？");
		cancel.setVisibility(View.VISIBLE);
		sure.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		sure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TDReporter.reportEventStart(getActivity(), R.string.cancel_submit, R.string.cancel_submit);
				dialog.dismiss();
				finishFragment();
				finishFragment();
			}
		});
	}

	/**
	 * Consumes back and shows the abandon dialog only when neither the location nor the login
	 * fragment is found by tag. Otherwise, or when there is no fragment manager, it returns false.
	 */
	@Override
	public boolean onBackPressed() {
		boolean consumed = false;
		if (getFragmentManager() != null) {
			Fragment locationFragment = getFragmentManager().findFragmentByTag("location");
			Fragment loginFragment = getFragmentManager().findFragmentByTag("login");
			if (locationFragment == null && loginFragment == null) {
				showDialog();
				consumed = true;
			}
		}
		return consumed;
	}
}
