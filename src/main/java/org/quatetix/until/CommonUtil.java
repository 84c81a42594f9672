package org.quatetix.until;

import android.content.Context;
import android.os.IBinder;

import cn.zalvovo.fitapp.R;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;

import org.quatetix.micorprovider.util.DeviceUtil;

public class CommonUtil {

	/**
	 * Height of the system status bar in px, 0 when the system does not define one.
	 */
	public static int getStatusBarHeight(Context context) {
		int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Height of one home list row: the screen minus the tab bar (dp88) and the status bar.
	 */
	public static int getLarryItemHeight(Context context) {
		return getScreenHeight(context)
				- context.getResources().getDimensionPixelSize(R.dimen.dp88)
				- getStatusBarHeight(context);
	}

	/**
	 * Sets the options for a precise bd09 fix with address, every 1000 ms; call before start().
	 */
	public static void initLocation(LocationClient locationClient) {
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationMode.Hight_Accuracy);
		option.setCoorType("bd09");
		option.setScanSpan(1000);
		option.setIsNeedAddress(true);
		option.setOpenGps(true);
		option.setLocationNotify(true);
		option.setIgnoreKillProcess(true);
		option.setEnableSimulateGps(false);
		option.setIsNeedLocationDescribe(true);
		option.setIsNeedLocationPoiList(true);
		locationClient.setLocOption(option);
	}

	public static void hideSoftInput(Context context, IBinder windowToken) {
		DeviceUtil.hideSoftInput(context, windowToken);
	}
}
