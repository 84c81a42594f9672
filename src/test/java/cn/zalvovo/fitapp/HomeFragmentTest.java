/*
 * Drives MainActivity's home feed under Robolectric against a BackendServer started for each test.
 * Tests seed photo pairs with addPair and then check what the XListView's LarryAdapter holds and
 * draws. ownServer swaps the inherited server field for the new instance and points the
 * https.proxyPort system property at it, and sharedServer stops it and restores both, so the app's
 * requests during a test reach that test's server. Most tests follow the same order: signIn, seed
 * pairs, startApp, then waitFor a list size before tapping rows, the satellite menu or the footer.
 * The helpers read items back through the header-wrapping adapter and turn the network off and on
 * through the shadow ConnectivityManager.
 */
package cn.zalvovo.fitapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quatetix.adapter.LarryAdapter;
import org.quatetix.entity.DataInfo;
import org.quatetix.fragment.photographic.PhotographicFragment;
import org.quatetix.fragment.setting.SettingFragment;
import org.quatetix.fragment.user.LoginFragment;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.views.SatelliteMenu;
import org.quatetix.views.xlistview.XListView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The jobs of the home screen (HomeFragment, LarryAdapter) from MainActivity, each against a
 * backend stand-in of its own.
 */
public class HomeFragmentTest extends AppTestBase {

    /**
     * Longitude first, latitude second: setFix reads place[0] as longitude and place[1] as
     * latitude, and addPair is passed them in the same order.
     */
    private static final double[] BEIJING = { 116.3975, 39.9087 };

    private static final double[] SHANGHAI = { 121.4737, 31.2304 };

    /**
     * Holds the server AppTestBase provides while this test runs against its own, so sharedServer
     * can put it back.
     */
    private BackendServer shared;

    @Before
    public void ownServer() {
        shared = server;
        // The "share text" given here is what shareSendsTheDrawnPairWithTheStoredShareText later
        // finds in the "appinfo" preference and in the share intent.
        server = BackendServer.start("share text", true);
        // Set after start so getPort is known; requests follow this property, as the praise
        // failure test shows by pointing it at port 1 and getting a connection failure.
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void sharedServer() {
        // Stop before reassigning: at this point server still names this test's instance, and
        // swapping first would stop the shared one instead.
        server.stop();
        server = shared;
        // Restores the property so code running after this test reaches the shared server again.
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void recommendFeedLoadsOnStart() throws Exception {
        String token = signIn("ann");
        // Praise 1 to 3 are seeded in rising order while the recommend feed shows the highest
        // praise first, so the list must read 3, 2, 1 and the first row carries tag "#3#".
        for (int praise = 1; praise <= 3; praise++) {
            server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "#" + praise + "#", praise);
        }
        startApp();
        assertTrue(waitFor(() -> items().size() == 3));
        assertEquals(List.of(3, 2, 1), praises());
        assertEquals("ann", text(row(), R.id.top_user_name));
        assertEquals("陆家嘴", text(row(), R.id.top_user_address));
        assertEquals("#3#", text(row(), R.id.top_tag));
        // Three items are fewer than a full page of ten, so the load-more footer stays hidden.
        assertEquals(View.GONE, list().findViewById(R.id.xlistview_footer_content).getVisibility());
    }

    @Test
    public void pullToRefreshReloadsTheFeed() throws Exception {
        String token = signIn("ann");
        server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 1);
        startApp();
        assertTrue(waitFor(() -> items().size() == 1));
        // Praise 9 outranks the praise-1 pair, so after the refresh the new pair is expected at
        // the top.
        int dsid = server.addPair(token, "外滩", SHANGHAI[0], SHANGHAI[1], "", 9);
        // A 400 px drag pulls the header far enough that releasing it starts a refresh.
        pull(list(), 400);
        assertTrue(waitFor(() -> items().size() == 2));
        assertEquals(dsid, (int) items().get(0).dsid);
        // The header folds back once the reply is in.
        assertEquals(0, list().findViewById(R.id.xlistview_header_content).getHeight());
    }

    @Test
    public void loadMorePagesBelowThePraiseCursorAndStopsUnderTen() throws Exception {
        String token = signIn("ann");
        // Fourteen pairs make one full page of ten (praise 14 down to 5) plus four more; the
        // footer shows because the first page came back full.
        for (int praise = 1; praise <= 14; praise++) {
            server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", praise);
        }
        startApp();
        assertTrue(waitFor(() -> items().size() == 10));
        View footer = list().findViewById(R.id.xlistview_footer_content);
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The next page asks for pairs below the cursor praise 5 and gets 4 to 1; four is under
        // ten, so the footer hides afterwards.
        footer.performClick();
        assertTrue(waitFor(() -> items().size() == 14));
        assertEquals(List.of(14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1), praises());
        assertEquals(View.GONE, footer.getVisibility());
    }

    @Test
    public void menuNewestAndRecommendSwitchListAndTitle() throws Exception {
        String token = signIn("ann");
        // older has praise 5 and the lower dsid, newer has praise 1 and the higher dsid, so
        // recommend (by praise) and newest (by dsid) put them in opposite orders.
        int older = server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 5);
        int newer = server.addPair(token, "外滩", SHANGHAI[0], SHANGHAI[1], "", 1);
        startApp();
        assertTrue(waitFor(() -> items().size() == 2));
        assertEquals(older, (int) items().get(0).dsid);

        // Menu index 0 is newest, 1 nearby, 2 recommend and 3 the settings entry, as the tests
        // below use them.
        tapMenuItem(0);
        assertEquals(R.drawable.actionbar_newest, titleImage());
        assertTrue(waitFor(() -> items().size() == 2 && items().get(0).dsid == newer));

        tapMenuItem(2);
        assertEquals(R.drawable.actionbar_recommend, titleImage());
        assertTrue(waitFor(() -> items().size() == 2 && items().get(0).dsid == older));
    }

    @Test
    public void menuNearbyAsksWithTheLocationFix() throws Exception {
        // The fix is set before startApp so the app reads the Beijing location when nearby asks
        // for pairs.
        setFix(BEIJING);
        String token = signIn("ann");
        int beijing = server.addPair(token, "天安门广场", BEIJING[0], BEIJING[1], "", 1);
        server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 2);
        startApp();
        assertTrue(waitFor(() -> items().size() == 2));

        tapMenuItem(1);
        assertEquals(R.drawable.actionbar_near, titleImage());
        // Only the pair at the Beijing coordinates comes back; the Shanghai pair is left out.
        assertTrue(waitFor(() -> items().size() == 1));
        assertEquals(beijing, (int) items().get(0).dsid);
    }

    @Test
    public void menuMeOpensSettings() throws Exception {
        signIn("ann");
        startApp();
        tapMenuItem(3);
        assertTrue(fragment("SettingFragment") instanceof SettingFragment);
        assertTrue(fragment("SettingFragment").isVisible());
    }

    @Test
    public void offlineShowsTheCachedFirstPage() throws Exception {
        String token = signIn("ann");
        // Twelve pairs take two pages, but only the first page of ten is expected from the offline
        // cache.
        for (int praise = 1; praise <= 12; praise++) {
            server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", praise);
        }
        startApp();
        assertTrue(waitFor(() -> items().size() == 10));
        list().findViewById(R.id.xlistview_footer_content).performClick();
        assertTrue(waitFor(() -> items().size() == 12));
        // Finishing the activity lets the next startApp build a new one, which has to read the
        // cache while offline.
        activity.finish();

        // This praise-99 pair would top a live recommend feed, so its absence shows the list came
        // from the cache.
        server.addPair(token, "外滩", SHANGHAI[0], SHANGHAI[1], "", 99);
        offline();
        startApp();
        assertTrue(waitFor(() -> items().size() == 10));
        assertEquals(List.of(12, 11, 10, 9, 8, 7, 6, 5, 4, 3), praises());
        // No failure message view is expected when the cache fills the list.
        assertNull(view(home(), R.id.failed_message_text));
    }

    @Test
    public void offlineWithoutCacheShowsTheFailureAndATapReloads() throws Exception {
        String token = signIn("ann");
        server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 1);
        // Going offline before the first start leaves no cache, so home shows the failure message
        // instead of a list.
        offline();
        startApp();
        TextView message = view(home(), R.id.failed_message_text);
        assertTrue(message.isShown());
        assertEquals("网络未打开，请检查网络连接。", message.getText().toString());

        online();
        // refresh_btn retries once the network is back, and the failure view goes away when the
        // list loads.
        view(home(), R.id.refresh_btn).performClick();
        assertTrue(waitFor(() -> items().size() == 1));
        assertNull(view(home(), R.id.failed_message_text));
    }

    @Test
    public void signedOutOpensLoginOneSecondAfterHome() throws Exception {
        // No signIn here, so the app starts signed out; the activity is built directly rather than
        // through startApp.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> home() != null));
        // 500 ms after home appears login is still absent and by 1200 ms it is open, which
        // brackets the one-second delay.
        idle(500);
        assertNull(fragment("login"));
        idle(700);
        assertTrue(fragment("login") instanceof LoginFragment);
    }

    @Test
    public void releaseBroadcastReloadsTheFeed() throws Exception {
        String token = signIn("ann");
        server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 1);
        startApp();
        assertTrue(waitFor(() -> items().size() == 1));
        server.addPair(token, "外滩", SHANGHAI[0], SHANGHAI[1], "", 2);
        // The "cn.zalvovo.release" broadcast alone triggers the reload that picks up the second
        // pair.
        activity.sendBroadcast(new Intent("cn.zalvovo.release"));
        assertTrue(waitFor(() -> items().size() == 2));
    }

    @Test
    public void praiseTogglesOnTheServer() throws Exception {
        String token = signIn("ann");
        int dsid = server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 4);
        startApp();
        assertTrue(waitFor(() -> items().size() == 1));
        View praise = row().findViewById(R.id.btn_praise);

        // The first tap raises 4 to 5 on screen and on the server and sets the button tag true;
        // the second tap takes both back to 4 and the tag to false.
        praise.performClick();
        assertTrue(waitFor(() -> "5".equals(text(row(), R.id.parise_count))));
        assertEquals(true, praise.getTag());
        assertEquals(5, server.pair(dsid).get("praise"));
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());

        praise.performClick();
        assertTrue(waitFor(() -> "4".equals(text(row(), R.id.parise_count))));
        assertEquals(false, praise.getTag());
        assertEquals(4, server.pair(dsid).get("praise"));
    }

    @Test
    public void praiseOfARowWithoutACountOrTwoPicturesCountsFromZero() throws Exception {
        String token = signIn("ann");
        int dsid = server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 4);
        startApp();
        assertTrue(waitFor(() -> items().size() == 1));
        DataInfo item = items().get(0);
        // With praise null and a single picture the row counts up from zero, so the screen shows 1
        // while the server's count still goes from 4 to 5.
        item.praise = null;
        item.pictureList = item.pictureList.subList(0, 1);
        LarryAdapter adapter = (LarryAdapter) ((HeaderViewListAdapter) list().getAdapter())
                .getWrappedAdapter();
        // A null convertView makes the adapter build a fresh row bound to the changed item instead
        // of reusing the row on screen.
        View row = adapter.getView(0, null, list());
        row.findViewById(R.id.btn_praise).performClick();
        assertTrue(waitFor(() -> "1".equals(text(row, R.id.parise_count))));
        assertEquals(true, row.findViewById(R.id.btn_praise).getTag());
        assertEquals(5, server.pair(dsid).get("praise"));
    }

    @Test
    public void homeGoneStopsTheSharedLocationClient() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waits 2500 ms so the location client has reported before defaultLongitude is read.
        idle(2500);
        LocationApplication application = (LocationApplication) activity.getApplication();
        assertEquals(SHANGHAI[0], application.defaultLongitude, 1e-6);
        // After home is destroyed a Beijing fix is installed; the longitude must stay at
        // Shanghai's, showing the client no longer updates the application.
        controller.pause().stop().destroy();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(BEIJING[1]);
        fix.setLongitude(BEIJING[0]);
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        idle(2500);
        assertEquals(SHANGHAI[0], application.defaultLongitude, 1e-6);
    }

    @Test
    public void shareSendsTheDrawnPairWithTheStoredShareText() throws Exception {
        String token = signIn("ann");
        server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 1);
        startApp();
        assertTrue(waitFor(() -> items().size() == 1));
        assertEquals("share text", SharePreferencePersistance.readString(activity, "appinfo", ""));

        row().findViewById(R.id.linear_share).performClick();
        // The share starts a chooser wrapping an ACTION_SEND intent, read here as the next started
        // activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The drawn pair is written to share_image.jpg in external storage and sent by its file
        // URI; a non-empty file shows the drawing was saved.
        File image = new File(Environment.getExternalStorageDirectory(), "share_image.jpg");
        assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(image.length() > 0);
        assertEquals("share text", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cameraOpensLoginSignedOutAndThePairChoiceSignedIn() throws Exception {
        // addUser creates the account without storing its token, so the app starts signed out and
        // home opens login.
        String token = server.addUser("ann", "wechat", "ann");
        server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 1);
        startApp();
        assertTrue(waitFor(() -> items().size() == 1 && fragment("login") != null));
        // Back closes the login home opened, so the camera tap can be checked on its own.
        pressBack();
        assertNull(fragment("login"));
        row().findViewById(R.id.btn_camara).performClick();
        assertTrue(fragment("login") instanceof LoginFragment);
        pressBack();

        signIn("ann");
        row().findViewById(R.id.btn_camara).performClick();
        // 300 ms lets the pair-choice screen attach before it is looked up.
        idle(300);
        assertTrue(fragment("PhotographicFragment") instanceof PhotographicFragment);
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void newestPagesBelowTheDsidCursor() throws Exception {
        String token = signIn("ann");
        // Filled newest first, matching the order the newest feed shows.
        List<Integer> dsids = new ArrayList<Integer>();
        for (int i = 0; i < 12; i++) {
            // Praise rises with age, so a praise cursor would page in another order.
            dsids.add(0, server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 12 - i));
        }
        startApp();
        assertTrue(waitFor(() -> items().size() == 10));
        tapMenuItem(0);
        // Waiting for dsids.get(0) at the top shows the newest feed has replaced the recommend
        // list, not just that ten items are there.
        assertTrue(waitFor(() -> items().size() == 10 && items().get(0).dsid == dsids.get(0)));
        list().findViewById(R.id.xlistview_footer_content).performClick();
        assertTrue(waitFor(() -> items().size() == 12));
        List<Integer> shown = new ArrayList<Integer>();
        for (DataInfo item : items()) {
            shown.add(item.dsid);
        }
        // All twelve in falling dsid order: the second page started below the dsid of the tenth
        // item.
        assertEquals(dsids, shown);
    }

    @Test
    public void offlineLoadMoreToastsAndKeepsTheList() throws Exception {
        String token = signIn("ann");
        for (int praise = 1; praise <= 12; praise++) {
            server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", praise);
        }
        startApp();
        assertTrue(waitFor(() -> items().size() == 10));
        // Offline only after the first page, so just the load-more request meets the missing
        // network.
        offline();
        View footer = list().findViewById(R.id.xlistview_footer_content);
        footer.performClick();
        idle(1500);
        assertEquals("网络未打开，请检查网络连接。", ShadowToast.getTextOfLatestToast());
        assertEquals(10, items().size());
        // The footer hint goes back to its normal text, ready for another try.
        assertEquals(getString(R.string.xlistview_footer_hint_normal),
                text(footer, R.id.xlistview_footer_hint_textview));
    }

    @Test
    public void offlineCacheIsKeptPerFeed() throws Exception {
        String token = signIn("ann");
        server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 1);
        startApp();
        assertTrue(waitFor(() -> items().size() == 1));
        offline();
        // The newest feed has no cache of its own, so it shows the failure and an empty list.
        tapMenuItem(0);
        idle(1500);
        assertEquals("网络未打开，请检查网络连接。", text(home().getView(), R.id.failed_message_text));
        assertTrue(items().isEmpty());
        // Switching back to recommend still finds its cached page of one.
        tapMenuItem(2);
        assertTrue(waitFor(() -> items().size() == 1));
    }

    @Test
    public void praiseSignedOutOrWithAnExpiredTokenOpensLogin() throws Exception {
        String token = server.addUser("ann", "wechat", "ann");
        server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 4);
        startApp();
        assertTrue(waitFor(() -> items().size() == 1 && fragment("login") != null));
        pressBack();
        // Signed out, the praise tap opens login at once.
        row().findViewById(R.id.btn_praise).performClick();
        assertTrue(fragment("login") instanceof LoginFragment);
        pressBack();

        // An unknown token makes the server refuse the praise; the app then opens login and leaves
        // the count at 4.
        SharePreferencePersistance.write(activity, "token", "expired");
        row().findViewById(R.id.btn_praise).performClick();
        assertTrue(waitFor(() -> fragment("login") != null));
        assertEquals("4", text(row(), R.id.parise_count));
    }

    @Test
    public void praiseFailureOrAnUnreadableReplyShowsItsMessage() throws Exception {
        String token = signIn("ann");
        server.addPair(token, "陆家嘴", SHANGHAI[0], SHANGHAI[1], "", 4);
        startApp();
        assertTrue(waitFor(() -> items().size() == 1));
        View praise = row().findViewById(R.id.btn_praise);
        // Nothing listens there: the request fails to connect.
        System.setProperty("https.proxyPort", "1");
        praise.performClick();
        // The button is enabled again once the request has finished, so this waits for the failure
        // to arrive.
        assertTrue(waitFor(() -> praise.isEnabled()));
        assertEquals("网络未打开，请检查网络连接。", ShadowToast.getTextOfLatestToast());
        assertEquals("4", text(row(), R.id.parise_count));
        assertEquals(false, praise.getTag());
        assertNull(fragment("login"));

        // A page that is no reply is a parse error.
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // Only the next POST gets the HTML page; later requests are answered as usual.
        server.answerNextPostWithPage("<html>502 Bad Gateway</html>");
        praise.performClick();
        assertTrue(waitFor(() -> ResultCode.DATA_PARSE_ERROR.errorMsg.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(praise.isEnabled());
        assertEquals("4", text(row(), R.id.parise_count));
    }

    // ------------------------------------------------------------------ helpers

    private XListView list() {
        return view(home(), R.id.xlistview_photo);
    }

    /**
     * Returns an empty list until home and its list exist, so waitFor conditions can be polled
     * from the moment the app starts.
     */
    private List<DataInfo> items() {
        if (home() == null || list() == null) {
            return new ArrayList<DataInfo>();
        }
        // XListView wraps the LarryAdapter in a HeaderViewListAdapter for its header and footer;
        // unwrapping gives data positions without the header offset.
        LarryAdapter adapter = (LarryAdapter) ((HeaderViewListAdapter) list().getAdapter())
                .getWrappedAdapter();
        List<DataInfo> items = new ArrayList<DataInfo>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /**
     * A null praise is passed through as is; praiseOfARowWithoutACountOrTwoPicturesCountsFromZero
     * sets one to null.
     */
    private List<Integer> praises() {
        List<Integer> praises = new ArrayList<Integer>();
        for (DataInfo item : items()) {
            praises.add(item.praise);
        }
        return praises;
    }

    /** The row on screen showing the first item. */
    private View row() {
        XListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Children without btn_praise are the header or footer. A child's adapter position is
            // first visible plus child index, and the first data item sits right after the
            // headers: with first visible 0 and one header, child 1 is returned.
            if (child.findViewById(R.id.btn_praise) != null
                    && list.getFirstVisiblePosition() + i == list.getHeaderViewsCount()) {
                return child;
            }
        }
        throw new AssertionError("first row not shown");
    }

    private static String getString(int id) {
        return context().getString(id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void tapMenuItem(int index) {
        SatelliteMenu menu = view(home(), R.id.animButtons);
        // sat_main opens the menu; the 400 ms waits let it open and let the item's action run
        // before the next step.
        menu.findViewById(R.id.sat_main).performClick();
        idle(400);
        menu.getChildAt(index).performClick();
        idle(400);
    }

    private int titleImage() {
        ImageView title = view(home(), R.id.img_main_title);
        // Returns the resource the title drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(title.getDrawable()).getCreatedFromResId();
    }

    /** Drags down from the top of the list by the given pixels and lets go. */
    private static void pull(View list, int pixels) {
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Moves go down in 20 px steps: for 400 px, y runs 10, 30 and so on to 410, which is 21
        // moves, and the release is at 410.
        for (int y = 10; y <= 10 + pixels; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, 100, 10 + pixels, 0));
    }

    private void setFix(double[] place) {
        android.location.Location fix = new android.location.Location("gps");
        fix.setLongitude(place[0]);
        fix.setLatitude(place[1]);
        fix.setTime(System.currentTimeMillis());
        android.location.LocationManager manager = (android.location.LocationManager) context()
                .getSystemService(Context.LOCATION_SERVICE);
        // "gps" is the same provider name as LocationManager.GPS_PROVIDER.
        shadowOf(manager).setLastKnownLocation("gps", fix);
    }

    private static void offline() {
        // A null active network reads as no connection to the app's network checks.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    private static void online() {
        shadowOf(connectivity()).setActiveNetworkInfo(
                org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true,
                        android.net.NetworkInfo.State.CONNECTED));
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
