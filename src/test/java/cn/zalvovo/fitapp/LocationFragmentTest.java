/*
 * Tests the place picker that a site row of TakePhotoFragment opens, with camera and surface
 * shadows taken from PairMakingTest. openPicker runs PairMakingTest's steps in order (tapCamera,
 * choose, shoot), taps a site row and returns the picker's lv_poi XListView, and row and rows read
 * entries through the header-wrapped adapter. Tapping list position n picks adapter row n - 1,
 * whose place is written into the site row that opened the picker before the picker closes.
 */
package cn.zalvovo.fitapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.quatetix.until.SharedPreferencesUtil;
import org.quatetix.views.xlistview.XListView;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The place picker, opened from a site row of the take-photo screen. */
@Config(shadows = {PairMakingTest.DeviceCamera.class, PairMakingTest.DeviceSurface.class})
public class LocationFragmentTest extends AppTestBase {

    // Set by openPicker; site reads the chosen place back from it.
    private TakePhotoFragment takePhoto;

    @Before
    public void device() {
        PairMakingTest.prepareDevice();
    }

    /** Shoots the camera half of the given choice and taps that half's site row. */
    private XListView openPicker(int choice, int site) throws Exception {
        // The steps must run in this order: a half is chosen, then shot, before its site row
        // exists to tap.
        PairMakingTest.tapCamera(this);
        takePhoto = PairMakingTest.choose(this, choice);
        PairMakingTest.shoot(takePhoto);
        view(takePhoto, site).performClick();
        // 500 ms lets the picker open before its list is looked up.
        idle(500);
        return view(fragment("location"), R.id.lv_poi);
    }

    private static ListAdapter rows(XListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The text of adapter row i as the list shows it. */
    private static String row(XListView list, int i) {
        View view = rows(list).getView(i, null, list);
        TextView text = view.findViewById(R.id.city);
        // Nearby rows show their text in R.id.city and keyword rows in search_city, so the other
        // id is tried when city is absent.
        return (text != null ? text : (TextView) view.findViewById(R.id.search_city)).getText().toString();
    }

    private String site(int id) {
        return ((TextView) view(takePhoto, id)).getText().toString();
    }

    private void search(String keyword) {
        ((EditText) view(fragment("location"), R.id.search_edit)).setText(keyword);
        view(fragment("location"), R.id.btn_search).performClick();
        idle(300);
    }

    @Test
    public void nearbyPlacesOfTheFixFillTheTopSite() throws Exception {
        XListView list = openPicker(R.id.btn_shangheti, R.id.atxv_userSite);
        // The top half records "1" under "upordown" and the bottom half "2", which tells the
        // picker which site to fill.
        assertEquals("1", SharedPreferencesUtil.getAppInfo(context(), "upordown"));
        assertTrue(waitFor(() -> rows(list) != null && rows(list).getCount() == 10));
        assertEquals("上海市人民广场", row(list, 0));
        assertEquals("上海市人民公园", row(list, 1));

        // Position 2 is adapter row 1, "上海市人民公园"; the site gets "人民公园", without the city prefix
        // the row shows.
        list.performItemClick(null, 2, 2);
        idle(300);
        assertEquals("人民公园", site(R.id.atxv_userSite));
        assertNull(fragment("location"));
        assertTrue(takePhoto.isVisible());
    }

    @Test
    public void keywordSearchInTheCityPagesAndFillsTheBottomSite() throws Exception {
        XListView list = openPicker(R.id.btn_xiaheti, R.id.btxv_userSite);
        assertEquals("2", SharedPreferencesUtil.getAppInfo(context(), "upordown"));
        assertTrue(waitFor(() -> rows(list) != null && rows(list).getCount() == 10));

        search("上海市");
        assertEquals("上海市", row(list, 0));
        // 21 rows: row 0 is the keyword as typed, then the first page of results.
        assertEquals(21, rows(list).getCount());
        assertEquals("上海市黄浦区中山东一路", row(list, 1));
        View more = list.findViewById(R.id.xlistview_footer_content);
        more.performClick();
        idle(300);
        // The second page adds two rows; a third tap adds none and shows no toast.
        assertEquals(23, rows(list).getCount());
        more.performClick();
        idle(300);
        assertEquals(23, rows(list).getCount());
        assertNull(ShadowToast.getTextOfLatestToast());

        String last = row(list, 22);
        // Position 23 is adapter row 22, the last row loaded.
        list.performItemClick(null, 23, 23);
        idle(300);
        assertEquals(last, site(R.id.btxv_userSite));
        assertNull(fragment("location"));
    }

    @Test
    public void searchBeforeAFixTellsAndSearchesNothing() throws Exception {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // With no last known fix the picker has no location to search around.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        XListView list = openPicker(R.id.btn_shangheti, R.id.atxv_userSite);
        search("外滩");
        assertEquals("正在定位，请稍后搜索", ShadowToast.getTextOfLatestToast());
        // The list stays at the single row it had.
        assertEquals(1, rows(list).getCount());
    }

    @Test
    public void keywordRowNamesThePlaceAsTyped() throws Exception {
        XListView list = openPicker(R.id.btn_shangheti, R.id.atxv_userSite);
        assertTrue(waitFor(() -> rows(list) != null && rows(list).getCount() == 10));
        search("外滩");
        // Row 0 is the keyword row, so position 1 takes "外滩" as typed.
        assertEquals(2, rows(list).getCount());
        list.performItemClick(null, 1, 1);
        idle(300);
        assertEquals("外滩", site(R.id.atxv_userSite));
        assertNull(fragment("location"));
    }

    @Test
    public void emptyKeywordOnlyTellsAndBackLeavesThePickerOnly() throws Exception {
        XListView list = openPicker(R.id.btn_shangheti, R.id.atxv_userSite);
        assertTrue(waitFor(() -> rows(list) != null && rows(list).getCount() == 10));
        View searchButton = view(fragment("location"), R.id.btn_search);
        assertTrue(searchButton.isShown());
        searchButton.performClick();
        idle(300);
        assertEquals("请输入搜索地址", ShadowToast.getTextOfLatestToast());

        pressBack();
        assertNull(fragment("location"));
        assertTrue(takePhoto.isVisible());
        // Back closes only the picker and leaves no dialog showing.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rowTappedAfterAnEmptySearchIsTheOneTaken() throws Exception {
        XListView list = openPicker(R.id.btn_shangheti, R.id.atxv_userSite);
        assertTrue(waitFor(() -> rows(list) != null && rows(list).getCount() == 10));
        // The empty search leaves the nearby rows in place, so position 3 still maps to row 2.
        search("");
        assertEquals("请输入搜索地址", ShadowToast.getTextOfLatestToast());
        String tapped = row(list, 2);
        list.performItemClick(null, 3, 3);
        idle(300);
        assertEquals(tapped, site(R.id.atxv_userSite));
    }
}
