// Stand-in for the Baidu map SDK's POI search result: one page of matching POIs and its page number.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
    private final int mCurrentPageNum;
    private final List<PoiInfo> mPois;

    PoiResult(int currentPageNum, List<PoiInfo> pois) {
        mCurrentPageNum = currentPageNum;
        mPois = pois;
        error = pois.isEmpty() ? ERRORNO.RESULT_NOT_FOUND : ERRORNO.NO_ERROR;
    }

    /** The page number that was asked for, counted from 0. */
    public int getCurrentPageNum() {
        return mCurrentPageNum;
    }

    public List<PoiInfo> getAllPoi() {
        return mPois;
    }
}
