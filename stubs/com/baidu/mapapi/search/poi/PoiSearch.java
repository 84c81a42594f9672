// Stand-in for the Baidu map SDK's POI search service: searches the POI data of one city by
// keyword and delivers one page of results to the listener on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiData;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener mListener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        mListener = listener;
    }

    /**
     * Matches POIs of the option's city whose name or address contains the keyword; pages are
     * numbered from 0. Returns false, and sends nothing, when city or keyword is missing.
     */
    public boolean searchInCity(PoiCitySearchOption option) {
        if (option.mCity == null || option.mKeyword == null) {
            return false;
        }
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        for (PoiInfo poi : PoiData.all()) {
            if (poi.city.equals(option.mCity)
                    && (poi.name.contains(option.mKeyword) || poi.address.contains(option.mKeyword))) {
                found.add(poi);
            }
        }
        int from = Math.min(Math.max(option.mPageNum, 0) * option.mPageCapacity, found.size());
        int to = option.mPageNum < 0 ? from : Math.min(from + option.mPageCapacity, found.size());
        final PoiResult result = new PoiResult(option.mPageNum,
                new ArrayList<PoiInfo>(found.subList(from, to)));
        final OnGetPoiSearchResultListener listener = mListener;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                listener.onGetPoiResult(result);
            }
        });
        return true;
    }

    /** Releases the search: results still on their way are dropped. */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}
