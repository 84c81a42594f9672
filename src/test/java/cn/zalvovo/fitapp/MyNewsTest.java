/*
 * Drives the "my news" screen under Robolectric against the test server. Most tests sign in and
 * seed pairs on the server; one stores a token directly instead. Each then opens the screen
 * through the home menu and settings and checks the releases and fits tabs, their paging, the
 * empty and expired states, and the single-pair page with praise, share and close. The helpers at
 * the end do the navigation (openMyNews, openPair) and reach the pager's child fragments by tag
 * and their adapters through the list. The server, the activity and stored preferences such as the
 * token are shared, and several tests overwrite the token just before a click.
 */
package cn.zalvovo.fitapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.quatetix.adapter.MyfitItemAdapter;
import org.quatetix.fragment.user.LoginFragment;
import org.quatetix.fragment.user.MyFitFragment;
import org.quatetix.fragment.user.MyNewsFragment;
import org.quatetix.fragment.user.MyNewsPhotoFragment;
import org.quatetix.fragment.user.MyReleaseFragment;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.views.FragmentPagerTabGroup;
import org.quatetix.views.xlistview.XListView;
import org.robolectric.shadows.ShadowToast;

/**
 * My news, opened from Settings (home → satellite menu "me" → about_user): the releases and fits
 * tabs, and the page of one pair with praise, share and close.
 */
public class MyNewsTest extends AppTestBase {

    @Test
    public void myNewsShowsReleasesFirstThenFitsOnTheOtherTab() throws Exception {
        String token = signIn("tabs_user");
        // The last argument is the pair's starting praise count, as the praise tests show by
        // reading "praise" back from the server.
        int dsid = server.addPair(token, "上海外滩", 121.49, 31.24, "#夜景#", 2);
        MyNewsFragment news = openMyNews();
        assertEquals("我的消息", ((TextView) view(news, R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, view(news, R.id.back).getVisibility());

        FragmentPagerTabGroup tabs = view(news, R.id.user_about);
        // Child 0 of the tab group is the tab strip and child 1 the pager, as these casts require.
        ViewPager pager = (ViewPager) tabs.getChildAt(1);
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        MyReleaseFragment releases = (MyReleaseFragment) page(news, 0);
        MyFitFragment fits = (MyFitFragment) page(news, 1);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(strip.getChildAt(0).isSelected());
        // Loading is asynchronous, so the test waits until the one seeded pair has reached the
        // adapter.
        assertTrue(waitFor(() -> items(releases).getDataSize() == 1));
        assertEquals(dsid, (int) items(releases).getItem(0).dsid);

        strip.getChildAt(1).performClick();
        // Idling lets the pager's page switch settle before its state is read.
        idle(300);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(strip.getChildAt(1).isSelected());
        assertFalse(strip.getChildAt(0).isSelected());
        // Both pages stay alive: switching makes no new fragment and loads nothing again.
        assertSame(fits, page(news, 1));
        assertSame(releases, page(news, 0));
        // Still one item, so switching tabs appended no second copy of page one.
        assertEquals(1, items(releases).getDataSize());

        // Back pops the news screen and returns to the settings fragment it was opened from.
        view(news, R.id.back).performClick();
        idle(300);
        assertNull(fragment("MyNewsFragment"));
        assertNotNull(fragment("SettingFragment"));
    }

    @Test
    public void releasesComeTwoARowTenAPageAndLoadMoreStopsAtAShortPage() throws Exception {
        String token = signIn("eleven_user");
        String other = server.addUser("someone_else", "weibo", "别人");
        // Another user's pair, which must not appear among this user's releases.
        server.addPair(other, "豫园", 121.49, 31.23, "", 0);
        int first = 0;
        for (int i = 0; i < 11; i++) {
            int dsid = server.addPair(token, "田子坊", 121.47, 31.21, "#小巷#", i);
            // Keeps the dsid of the first, and so oldest, of the eleven pairs.
            first = i == 0 ? dsid : first;
        }
        MyReleaseFragment releases = (MyReleaseFragment) page(openMyNews(), 0);
        XListView list = view(releases, R.id.xlistview_my_photo);
        assertTrue(waitFor(() -> items(releases).getDataSize() == 10));
        // Rows hold two pairs each, so 10 items make 5 rows.
        assertEquals(5, items(releases).getCount());
        // Newest first: the eleven dsids follow one another, so the newest is first + 10.
        assertEquals(first + 10, (int) items(releases).getItem(0).dsid);
        // A full page of 10 may have more behind it, so the load-more footer is shown.
        assertEquals(View.VISIBLE, footer(list).getVisibility());

        footer(list).performClick();
        assertTrue(waitFor(() -> items(releases).getDataSize() == 11));
        // The cursor was the smallest dsid of page one: the second page holds only the oldest.
        assertEquals(first, (int) items(releases).getItem(10).dsid);
        // Eleven items need 11 / 2 rounded up = 6 rows.
        assertEquals(6, items(releases).getCount());
        // The second page brought 1 item, fewer than 10, so loading stops and the footer hides.
        assertEquals(View.GONE, footer(list).getVisibility());
        // The odd one out sits alone on the last row.
        View lastRow = items(releases).getView(5, null, list);
        assertEquals(View.GONE, lastRow.findViewById(R.id.right_top_picture).getVisibility());
        assertEquals(View.GONE, view(releases, R.id.no_photo).getVisibility());
    }

    @Test
    public void anEmptyLaterPageStopsLoadingButKeepsTheList() throws Exception {
        String token = signIn("ten_user");
        // Exactly one full page, so the footer offers a second page that turns out empty.
        for (int i = 0; i < 10; i++) {
            server.addPair(token, "静安寺", 121.45, 31.22, "", 0);
        }
        MyReleaseFragment releases = (MyReleaseFragment) page(openMyNews(), 0);
        XListView list = view(releases, R.id.xlistview_my_photo);
        assertTrue(waitFor(() -> items(releases).getDataSize() == 10));
        assertEquals(View.VISIBLE, footer(list).getVisibility());
        footer(list).performClick();
        // The empty second page hides the footer but leaves the ten loaded items and the list in
        // place.
        assertTrue(waitFor(() -> footer(list).getVisibility() == View.GONE));
        assertEquals(10, items(releases).getDataSize());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, view(releases, R.id.no_photo).getVisibility());
    }

    @Test
    public void fitsArePairsThatReuseTheUsersPictures() throws Exception {
        String token = signIn("fit_user");
        int mine = server.addPair(token, "新天地", 121.47, 31.22, "", 0);
        String other = server.addUser("fit_partner", "weibo", "搭档");
        // The pid of the top picture of this user's own pair.
        int pid = (Integer) pictures(server.pair(mine)).get(0).get("pid");
        int[] fits = new int[3];
        for (int i = 0; i < 3; i++) {
            // Three fits by the partner, each reusing that picture.
            fits[i] = server.addFit(other, pid, "外滩", 121.49, 31.24, "");
        }
        // A plain pair by the partner, which is not a fit and must not be counted.
        server.addPair(other, "外滩", 121.49, 31.24, "", 0);
        MyNewsFragment news = openMyNews();
        MyFitFragment fitPage = (MyFitFragment) page(news, 1);
        assertTrue(waitFor(() -> items(fitPage).getDataSize() == 3));
        // Three fits make 3 / 2 rounded up = 2 rows.
        assertEquals(2, items(fitPage).getCount());
        assertEquals(fits[2], (int) items(fitPage).getItem(0).dsid);
        XListView list = view(fitPage, R.id.xlistview_my_photo);
        // Three items are fewer than a page of 10, so no footer is offered.
        assertEquals(View.GONE, footer(list).getVisibility());

        // The right half of the first row opens that pair.
        View row = items(fitPage).getView(0, null, list);
        // The right half of row 0 is item 1, fits[1]; its picture is tagged with that pair's first
        // picture path.
        assertEquals(pictures(server.pair(fits[1])).get(0).get("path"),
                row.findViewById(R.id.right_top_picture).getTag(R.id.image_url));
        row.findViewById(R.id.right_picture).performClick();
        idle(300);
        MyNewsPhotoFragment photo = (MyNewsPhotoFragment) fragment("MyNewsPhotoFragment");
        // The opened page shows the pair's second picture in its bottom view.
        assertEquals(pictures(server.pair(fits[1])).get(1).get("path"),
                view(photo, R.id.news_bottom_photo).getTag(R.id.image_url));
    }

    @Test
    public void emptyListsShowTheirMessages() throws Exception {
        signIn("empty_user");
        MyNewsFragment news = openMyNews();
        // Runs the same checks on both tabs, the releases tab (index 0) and the fits tab (index
        // 1).
        for (int i = 0; i < 2; i++) {
            Fragment tab = page(news, i);
            TextView message = view(tab, R.id.no_photo);
            assertTrue(waitFor(() -> message.getVisibility() == View.VISIBLE));
            // Each tab shows its own string resource: no_release for releases and no_fit for fits.
            assertEquals(context().getString(i == 0 ? R.string.no_release : R.string.no_fit),
                    message.getText().toString());
            assertEquals(View.GONE, view(tab, R.id.xlistview_my_photo).getVisibility());
        }
    }

    @Test
    public void releasesOfAnExpiredSignInOpenLogin() throws Exception {
        // No sign-in here: the stored token is rejected by the server when the releases load.
        SharePreferencePersistance.write(context(), "token", "expired");
        openMyNews();
        assertTrue(waitFor(() -> fragment("login") instanceof LoginFragment));
        assertEquals("请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPairOpensWithBothPicturesAndItsPraiseAndATapClosesIt() throws Exception {
        String token = signIn("photo_user");
        // A praise count of 12345, shown below in units of ten thousand with one decimal.
        int dsid = server.addPair(token, "陆家嘴", 121.50, 31.24, "#高楼#", 12345);
        MyNewsPhotoFragment photo = openPair(openMyNews());
        List<Map<String, Object>> pictures = pictures(server.pair(dsid));
        ImageView top = view(photo, R.id.news_top_photo);
        ImageView bottom = view(photo, R.id.news_bottom_photo);
        assertEquals(pictures.get(0).get("path"), top.getTag(R.id.image_url));
        assertEquals(pictures.get(1).get("path"), bottom.getTag(R.id.image_url));
        // Pictures load asynchronously; loaded() tells the server's picture apart from the
        // placeholder.
        assertTrue(waitFor(() -> loaded(top) && loaded(bottom)));
        assertEquals("1.2万", ((TextView) view(photo, R.id.news_parise_count)).getText().toString());
        // The praise button's tag holds whether this user has praised the pair; FALSE means not
        // yet.
        assertEquals(Boolean.FALSE, view(photo, R.id.news_btn_praise).getTag());

        // A tap on the picture area closes the page and returns to the news screen.
        view(photo, R.id.news_photo).performClick();
        idle(300);
        assertNull(fragment("MyNewsPhotoFragment"));
        assertNotNull(fragment("MyNewsFragment"));
    }

    @Test
    public void praiseTogglesThroughTheServer() throws Exception {
        String token = signIn("praise_user");
        int dsid = server.addPair(token, "豫园", 121.49, 31.23, "", 5);
        MyNewsFragment news = openMyNews();
        MyNewsPhotoFragment photo = openPair(news);
        View button = view(photo, R.id.news_btn_praise);
        TextView count = view(photo, R.id.news_parise_count);

        button.performClick();
        // The button stays disabled while the praise request is in flight.
        assertFalse(button.isEnabled());
        assertTrue(waitFor(button::isEnabled));
        assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
        assertEquals("6", count.getText().toString());
        assertEquals(Boolean.TRUE, button.getTag());
        // The server's count moved from 5 to 6, so the praise went through it.
        assertEquals(6, server.pair(dsid).get("praise"));

        // The list's pair now holds the new state, so the page opens praised.
        view(photo, R.id.news_photo).performClick();
        idle(300);
        photo = openPair(news);
        button = view(photo, R.id.news_btn_praise);
        count = view(photo, R.id.news_parise_count);
        assertEquals(Boolean.TRUE, button.getTag());
        assertEquals("6", count.getText().toString());

        // Clears the last toast so the final check proves that un-praising shows none.
        ShadowToast.reset();
        button.performClick();
        View again = button;
        assertTrue(waitFor(again::isEnabled));
        // Tapping a praised pair un-praises it: the count goes back from 6 to 5 here and on the
        // server.
        assertEquals("5", count.getText().toString());
        assertEquals(Boolean.FALSE, button.getTag());
        assertEquals(5, server.pair(dsid).get("praise"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void praiseOfAPairWithoutACountCountsFromZero() throws Exception {
        String token = signIn("praise_null_user");
        server.addPair(token, "豫园", 121.49, 31.23, "", 5);
        MyNewsFragment news = openMyNews();
        MyReleaseFragment releases = (MyReleaseFragment) page(news, 0);
        assertTrue(waitFor(() -> items(releases).getDataSize() > 0));
        // Clears the praise count on the list's own item, which the pair page reads its count
        // from.
        items(releases).getItem(0).praise = null;
        MyNewsPhotoFragment photo = openPair(news);
        View button = view(photo, R.id.news_btn_praise);
        button.performClick();
        assertTrue(waitFor(button::isEnabled));
        // The page counts from the cleared item rather than from the server's 5: null counts as 0,
        // so one praise shows "1".
        assertEquals("1", ((TextView) view(photo, R.id.news_parise_count)).getText().toString());
    }

    @Test
    public void praiseSignedOutOrExpiredOpensLogin() throws Exception {
        String token = signIn("praise_login_user");
        int dsid = server.addPair(token, "后海", 116.39, 39.94, "", 3);
        MyNewsPhotoFragment photo = openPair(openMyNews());
        View button = view(photo, R.id.news_btn_praise);

        // An empty token opens login at the tap, with no request, and the button stays enabled.
        SharePreferencePersistance.write(context(), "token", "");
        button.performClick();
        idle(300);
        // logins() counts login fragments, so each time login is opened the count goes up by one.
        assertEquals(1, logins());
        assertTrue(button.isEnabled());

        // An expired token is sent and rejected by the server, which opens a second login.
        SharePreferencePersistance.write(context(), "token", "expired");
        button.performClick();
        assertTrue(waitFor(() -> logins() == 2));
        // Neither attempt changed the server's count of 3 or the button's praised state.
        assertEquals(3, server.pair(dsid).get("praise"));
        assertEquals(Boolean.FALSE, button.getTag());
    }

    @Test
    public void praiseFailingOtherwiseShowsTheMessage() throws Exception {
        String token = signIn("praise_error_user");
        int dsid = server.addPair(token, "798艺术区", 116.49, 39.98, "", 4);
        MyNewsPhotoFragment photo = openPair(openMyNews());
        View button = view(photo, R.id.news_btn_praise);
        int closedPort;
        // Binds a free port and closes it at once, leaving a port on which nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Requests reach the test server through an HTTPS proxy on its port, as the restore below
        // shows; pointing the proxy at the closed port makes the praise request fail to connect.
        System.setProperty("https.proxyPort", String.valueOf(closedPort));
        try {
            button.performClick();
            assertTrue(waitFor(button::isEnabled));
        } finally {
            System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        }
        // A connection failure shows the NET_DISCONNECTED message rather than opening login.
        assertEquals(ResultCode.NET_DISCONNECTED.errorMsg, ShadowToast.getTextOfLatestToast());
        assertEquals("4", ((TextView) view(photo, R.id.news_parise_count)).getText().toString());
        assertEquals(Boolean.FALSE, button.getTag());
        assertEquals(0, logins());
        assertEquals(4, server.pair(dsid).get("praise"));
    }

    @Test
    public void shareDrawsThePairToAFileAndStartsTheChooser() throws Exception {
        String token = signIn("share_user");
        server.addPair(token, "颐和园", 116.28, 40.00, "", 0);
        // The stored "appinfo" value becomes the text of the share intent.
        SharePreferencePersistance.write(context(), "appinfo", "share text");
        MyNewsPhotoFragment photo = openPair(openMyNews());
        View pictures = view(photo, R.id.news_photo);
        // Waits for the top picture so the drawn share image contains it.
        assertTrue(waitFor(() -> loaded(view(photo, R.id.news_top_photo))));

        // Sharing draws the picture area into share_image.jpg on external storage, at the view's
        // own size.
        view(photo, R.id.news_linear_share).performClick();
        File file = new File(Environment.getExternalStorageDirectory(), "share_image.jpg");
        Bitmap drawn = BitmapFactory.decodeFile(file.getPath());
        assertNotNull(drawn);
        assertEquals(pictures.getWidth(), drawn.getWidth());
        assertEquals(pictures.getHeight(), drawn.getHeight());

        // The shared image goes out through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpg", share.getType());
        assertEquals(Uri.fromFile(file), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("share text", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(context().getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    // ------------------------------------------------------------------ helpers

    /** Home → satellite menu → "me" → Settings → about_user. */
    private MyNewsFragment openMyNews() {
        startApp();
        ViewGroup menu = view(home(), R.id.animButtons);
        // Opening the satellite menu adds its items to the same view group.
        menu.findViewById(R.id.sat_main).performClick();
        // Items sit before the main button in the order added: 4, 3, 2, then 1 ("me").
        menu.getChildAt(3).performClick();
        idle(300);
        // Settings' about_user entry opens the news screen.
        view(fragment("SettingFragment"), R.id.about_user).performClick();
        idle(300);
        return (MyNewsFragment) fragment("MyNewsFragment");
    }

    /** Opens the newest release from the releases tab. */
    private MyNewsPhotoFragment openPair(MyNewsFragment news) throws Exception {
        MyReleaseFragment releases = (MyReleaseFragment) page(news, 0);
        // Needs at least one loaded release, since it taps the first row.
        assertTrue(waitFor(() -> items(releases).getDataSize() > 0));
        XListView list = view(releases, R.id.xlistview_my_photo);
        // Row 0 follows the list's header row.
        list.getChildAt(1).findViewById(R.id.left_picture).performClick();
        idle(300);
        return (MyNewsPhotoFragment) fragment("MyNewsPhotoFragment");
    }

    private static Fragment page(MyNewsFragment news, int index) {
        // FragmentPagerAdapter tags its pages "android:switcher:" + pager id + ":" + index, so the
        // pager's id is 1 here.
        return news.getChildFragmentManager().findFragmentByTag("android:switcher:1:" + index);
    }

    private static MyfitItemAdapter items(Fragment tab) {
        XListView list = view(tab, R.id.xlistview_my_photo);
        // XListView wraps its adapter for the header and footer rows, so the row adapter is
        // unwrapped here.
        return (MyfitItemAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The list's load-more footer, scrolled into view. */
    private static View footer(XListView list) {
        // Scrolling to the last position lays out the footer so that it can be found and clicked.
        list.setSelection(list.getCount() - 1);
        idle(100);
        return list.findViewById(R.id.xlistview_footer_content);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> pictures(Map<String, Object> pair) {
        // Each pair map holds its pictures under "pictureList", each picture a map with "pid" and
        // "path".
        return (List<Map<String, Object>>) pair.get("pictureList");
    }

    /** Shows the server's picture (320 x 240, fitted to the view), not the 16 px placeholder. */
    private static boolean loaded(ImageView view) {
        // The 100 px threshold lies between the 16 px placeholder and the fitted picture's width.
        return view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() > 100;
    }

    private int logins() {
        int count = 0;
        // Each opening of login adds a LoginFragment, so counting them counts the openings.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            count += f instanceof LoginFragment ? 1 : 0;
        }
        return count;
    }
}
