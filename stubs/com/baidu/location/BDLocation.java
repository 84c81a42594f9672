// Stand-in for the Baidu location SDK's location result: the fix, its result type and, when the
// client option asks for them, the city, address and nearby points of interest.
package com.baidu.location;

import java.util.List;

public class BDLocation {
    /** A fix was found. */
    public static final int TypeGpsLocation = 61;
    /** Locating is not possible, e.g. the location permission is missing. */
    public static final int TypeCriteriaException = 62;
    /** No fix could be found. */
    public static final int TypeOffLineLocationFail = 67;

    int mLocType;
    double mLatitude;
    double mLongitude;
    String mCity;
    String mAddrStr;
    List<Poi> mPoiList;

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getCity() {
        return mCity;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    public List<Poi> getPoiList() {
        return mPoiList;
    }
}
