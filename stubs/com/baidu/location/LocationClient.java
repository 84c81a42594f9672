// Stand-in for the Baidu location SDK's client: takes the last known fix from Android's
// LocationManager and delivers it, with city, address and nearby POIs, to the registered listeners.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiData;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocationClient {
    private static final int NEARBY_COUNT = 10;
    private static final double EARTH_RADIUS_M = 6371000;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    /** Locates once, delivers the result and, with a scan span, schedules the next round. */
    private final Runnable mRequest = new Runnable() {

        @Override
        public void run() {
            BDLocation location = locate();
            // A copy, so listeners may register or stop the client while being called.
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                listener.onReceiveLocation(location);
            }
            if (mStarted && mOption.mScanSpan > 0) {
                mHandler.postDelayed(this, mOption.mScanSpan);
            } else {
                mStarted = false;
            }
        }
    };

    public LocationClient(Context context) {
        mContext = context;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    /** The first result arrives through the main looper, so listeners registered right after still get it. */
    public void start() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(mRequest);
        }
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mRequest);
    }

    private BDLocation locate() {
        BDLocation location = new BDLocation();
        Location fix;
        try {
            fix = lastKnownFix();
        } catch (SecurityException e) {
            location.mLocType = BDLocation.TypeCriteriaException;
            return location;
        }
        if (fix == null) {
            location.mLocType = BDLocation.TypeOffLineLocationFail;
            return location;
        }
        // Every fix is typed as a GPS result, including fixes from the network or passive
        // provider, while the Baidu SDK reports network fixes as TypeNetWorkLocation.
        location.mLocType = BDLocation.TypeGpsLocation;
        // The option's coordinate type is never applied, so these are Android's raw degrees; the
        // Baidu SDK converts to the requested system, such as bd09ll.
        location.mLatitude = fix.getLatitude();
        location.mLongitude = fix.getLongitude();
        if (mOption.mIsNeedAddress || mOption.mIsNeedLocationPoiList) {
            List<PoiInfo> nearby = byDistance(location.mLatitude, location.mLongitude);
            if (mOption.mIsNeedAddress && !nearby.isEmpty()) {
                // City and address come from the nearest bundled POI, not from the SDK's reverse
                // geocoding.
                location.mCity = nearby.get(0).city;
                location.mAddrStr = nearby.get(0).address;
            }
            if (mOption.mIsNeedLocationPoiList) {
                location.mPoiList = new ArrayList<Poi>();
                for (PoiInfo info : nearby.subList(0, Math.min(NEARBY_COUNT, nearby.size()))) {
                    location.mPoiList.add(new Poi(info.name));
                }
            }
        }
        return location;
    }

    /** GPS (when the option opens it), then network, then passive provider. */
    private Location lastKnownFix() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.PASSIVE_PROVIDER};
        for (String provider : providers) {
            if (provider.equals(LocationManager.GPS_PROVIDER) && !mOption.mOpenGps) {
                continue;
            }
            // Only the cached last fix is read. Unlike the Baidu SDK, no new fix is requested
            // here.
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (mOption.mEnableSimulateGps || !fix.isFromMockProvider())) {
                return fix;
            }
        }
        return null;
    }

    private static List<PoiInfo> byDistance(final double latitude, final double longitude) {
        List<PoiInfo> pois = new ArrayList<PoiInfo>(PoiData.all());
        Collections.sort(pois, new Comparator<PoiInfo>() {

            @Override
            public int compare(PoiInfo a, PoiInfo b) {
                return Double.compare(distance(latitude, longitude, a), distance(latitude, longitude, b));
            }
        });
        return pois;
    }

    /** Haversine distance in metres. */
    private static double distance(double latitude, double longitude, PoiInfo poi) {
        double dLat = Math.toRadians(poi.location.latitude - latitude);
        double dLng = Math.toRadians(poi.location.longitude - longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(poi.location.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }
}
