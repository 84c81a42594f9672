// Stand-in for the Baidu map SDK's POI detail search result (no detail search is served here).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailResult extends SearchResult {
}
