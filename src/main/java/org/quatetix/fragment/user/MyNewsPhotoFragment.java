/*
 * Shows one post made of two pictures, taken from the DataInfo handed in as fragment params, with
 * its praise count and a praise toggle button. Tapping the share area draws the photo container
 * into a JPEG on external storage and opens a send chooser. Tapping the praise button toggles
 * praise through UserController, and tapping the photo area closes the fragment. The praise
 * button's tag holds the current praised state: setPraiseBtinStatus writes it and praisePhotos
 * reads it. A successful request flips the tag and updates the DataInfo count in place.
 */
package org.quatetix.fragment.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zalvovo.fitapp.R;

import java.io.File;
import java.io.IOException;

import org.quatetix.controller.UserController;
import org.quatetix.entity.DataInfo;
import org.quatetix.fragment.FragmentStarter;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.library.util.StringUtil;
import org.quatetix.micorprovider.base.BaseFragment;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.serverapi.ReleaseResponse;
import org.quatetix.until.BitmapUtil;
import org.quatetix.until.ImageHelper;
import org.quatetix.until.TDReporter;
import org.quatetix.web.ObtainListener;

public class MyNewsPhotoFragment extends BaseFragment {

	private ImageView topPhotoImg;
	private ImageView bottomPhotoImg;

	private LinearLayout shareLinear;
	private Button praiseBtn;
	private TextView praiseTv;
	private LinearLayout newsPhoto;

	private DataInfo mDataInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_photo, null);
		// The params must be a DataInfo whose pictureList has at least two entries, because
		// initView reads indexes 0 and 1.
		mDataInfo = (DataInfo) getParams();
		initView(view);
		return view;
	}

	private void initView(View view) {
		topPhotoImg = (ImageView) view.findViewById(R.id.news_top_photo);
		bottomPhotoImg = (ImageView) view.findViewById(R.id.news_bottom_photo);

		shareLinear = (LinearLayout) view.findViewById(R.id.news_linear_share);
		praiseBtn = (Button) view.findViewById(R.id.news_btn_praise);
		praiseTv = (TextView) view.findViewById(R.id.news_parise_count);
		newsPhoto = (LinearLayout) view.findViewById(R.id.news_photo);

		ImageHelper.displayImage(mDataInfo.pictureList.get(0).path,
				topPhotoImg);
		ImageHelper.displayImage(mDataInfo.pictureList.get(1).path,
				bottomPhotoImg);
		// A null praise count is shown as 0, and a null ispraised is treated as not praised.
		praiseTv.setText(StringUtil.formatReadableCount(mDataInfo.praise==null ? 0 : mDataInfo.praise));
		setPraiseBtinStatus(praiseBtn, mDataInfo.ispraised != null ? mDataInfo.ispraised : false);
		ClickListener mListener = new ClickListener();
		shareLinear.setOnClickListener(mListener);
		praiseBtn.setOnClickListener(mListener);

		newsPhoto.setOnClickListener(mListener);
	}

	/**
	 * The state is stored in the button tag for praisePhotos to read back. initView calls this
	 * before attaching the click listener, so the tag is set before any tap.
	 */
	private void setPraiseBtinStatus(Button praiseBtn, boolean isPraise) {
		praiseBtn.setTag(isPraise);
		if (isPraise) {
			praiseBtn.setBackgroundResource(R.drawable.btn_praise_s);
		} else {
			praiseBtn.setBackgroundResource(R.drawable.btn_praise_n);
		}
	}

	/**
	 * With no saved token the user is sent to login instead. Otherwise the button is disabled
	 * until onFinished runs, so a second tap can't start another request while one is pending.
	 */
	private void praisePhotos(final DataInfo dataInfo) {
		final boolean isPraise = (Boolean) praiseBtn.getTag();
		String userToken = SharePreferencePersistance.readString(
				praiseBtn.getContext(), "token", "");
		if (TextUtils.isEmpty(userToken)) {
			FragmentStarter.startLoginFragment(this);
		} else {
			praiseBtn.setEnabled(false);
			UserController.getInstance().zan(praiseBtn.getContext(),
					userToken, dataInfo.dsid,
					new ObtainListener<ReleaseResponse>() {
						@Override
						public void onSucceed(Context context,
								ReleaseResponse result) {
							// The success toast appears only when adding a praise. If the fragment
							// is detached, the return also skips the rest of the state update.
							if (!isPraise) {
								if (getActivity()==null) {
									return;
								}
								Toast.makeText(getActivity(), "点赞成功",
										Toast.LENGTH_SHORT).show();
							}
							MyNewsPhotoFragment.this.setPraiseBtinStatus(praiseBtn,
									!isPraise);
							// The praised flag and the count flip together. For example, 5 and not
							// praised becomes 6 and praised, while 5 and praised becomes 4 and not
							// praised.
							dataInfo.ispraised = isPraise ? false : true;
							if (dataInfo.praise == null) {
								dataInfo.praise = 0;
							}
							if (!isPraise) {
								dataInfo.praise += 1;
							} else {
								dataInfo.praise -= 1;
							}
							praiseTv.setText(StringUtil.formatReadableCount(dataInfo.praise==null ? 0:dataInfo.praise));
						}

						@Override
						public void onError(Context context, ResultCode code) {
							// Code 3 sends the user to login. Any other code shows the server's
							// message.
							if (code.code == 3) {
								FragmentStarter
										.startLoginFragment(MyNewsPhotoFragment.this);
							} else if (!isPraise || isPraise) {
								Toast.makeText(getActivity(), code.errorMsg,
										Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFinished(Context context,
								ResultCode code) {
							// Re-enables the button that was disabled before the request.
							praiseBtn.setEnabled(true);

						}
					});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Whatever the request or result code, any returning result deletes temp_fotomix.jpg from
		// the external storage root if it exists.
		File extFile = new File(Environment.getExternalStorageDirectory()
				.getPath()
				+ File.separator
				+ "temp_fotomix.jpg");
		if (extFile.exists()) {
			extFile.delete();
		}
	}

	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.news_linear_share:
				TDReporter.reportEventStart(getActivity(), R.string.share,
						R.string.my_news);
				try {
					// Snapshots newsPhoto at its current laid-out size. ARGB_8888 uses 4 bytes per
					// pixel, so 1080x1920 needs about 8.3 MB.
					Bitmap bitmap = Bitmap.createBitmap(newsPhoto.getWidth(),
							newsPhoto.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					newsPhoto.draw(canvas);
					// The fixed name means each share overwrites the previous image.
					File file = new File(
							Environment.getExternalStorageDirectory(),
							"share_image.jpg");
					BitmapUtil.saveBitmap2JPGFile(bitmap, file);
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("image/jpg");
					shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.app_name));
					// The share text comes from the "appinfo" preference, or is empty if that is
					// unset.
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							SharePreferencePersistance.readString(
									getActivity(), "appinfo", ""));
					shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// The chooser is started with request code 1, so its result arrives in
					// onActivityResult.
					startActivityForResult(Intent.createChooser(shareIntent,
							getString(R.string.app_name)), 1);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "分享发生错误了，请重试！",
							Toast.LENGTH_SHORT).show();
				}

				break;
			case R.id.news_btn_praise:
				TDReporter.reportEventStart(getActivity(), R.string.praise,
						R.string.my_news);
				praisePhotos(mDataInfo);
				break;
			case R.id.news_photo:
				MyNewsPhotoFragment.this.finishFragment();
				break;
			default:
				break;
			}
		}

	}
}
