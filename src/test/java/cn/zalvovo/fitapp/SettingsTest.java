/*
 * Drives the settings screen of the running app under Robolectric through clicks, key events, back
 * presses and broadcasts. It checks the profile header, the about and feedback screens and the
 * logout dialog against shared preferences, toasts, dialogs and log lines. Each test first signs
 * in or starts signed out through the base-class helpers signIn, startApp and openSettings, then
 * acts. After each action it idles the main looper so posted work and fragment transactions settle
 * before asserting. Offline cases come from clearing the shadow connectivity manager's active
 * network, and feedback delivery is observed by counting matching log lines.
 */
package cn.zalvovo.fitapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.quatetix.fragment.setting.SettingFragment;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.views.xalterdialog.SweetAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Settings, opened from home's menu, and the screens it opens: about, feedback, logout. */
public class SettingsTest extends AppTestBase {

    /**
     * Reads with "" as the default, so a key that logout cleared or that was never written reads
     * as an empty string rather than null, which the logout assertions compare against.
     */
    private static String pref(String key) {
        return SharePreferencePersistance.readString(context(), key, "");
    }

    /** Signs in with the stand-in's avatar stored, starts the app and opens settings. */
    private SettingFragment signedInSettings(String name) {
        // The token from signIn is used to look the user up on the server, and that user's avatar
        // is stored before startApp so the header has an icon path to show when settings opens.
        String token = signIn(name);
        SharePreferencePersistance.write(context(), "userIconPath",
                (String) server.user(token).get("avatar"));
        startApp();
        return openSettings();
    }

    private static Object iconUrl(SettingFragment settings) {
        // The icon's address is read back from the view tag keyed R.id.image_url, so tests compare
        // the path and not decoded pixels.
        return view(settings, R.id.img_userIcon).getTag(R.id.image_url);
    }

    @Test
    public void signedInShowsTheProfileAndBackCloses() {
        SettingFragment settings = signedInSettings("amy");
        assertEquals("amy", ((TextView) view(settings, R.id.txv_userName)).getText().toString());
        assertEquals(View.VISIBLE, view(settings, R.id.txv_userName).getVisibility());
        assertEquals(View.GONE, view(settings, R.id.txv_login).getVisibility());
        assertEquals(View.VISIBLE, view(settings, R.id.exit).getVisibility());
        assertEquals(pref("userIconPath"), iconUrl(settings));
        // Closing is checked twice, once through the on-screen back button and once through the
        // system back key, and both must remove the settings fragment and leave home.
        view(settings, R.id.back).performClick();
        // The idle lets the fragment transaction run before the lookup, which would otherwise
        // still find the fragment.
        idle(300);
        assertNull(fragment("SettingFragment"));
        openSettings();
        pressBack();
        assertNull(fragment("SettingFragment"));
        assertNotNull(home());
    }

    @Test
    public void backClosesTheTopScreenOnlyAndClosedSettingsLeavesIt() throws Exception {
        PairMakingTest.tapCamera(this);
        pressBack();
        SettingFragment settings = openSettings();
        view(settings, R.id.about).performClick();
        idle(300);
        pressBack();
        assertNull(fragment("AboutFragment"));
        // assertSame proves back from about uncovered the same settings instance rather than a
        // recreated one.
        assertSame(settings, fragment("SettingFragment"));
        pressBack();
        assertNull(fragment("SettingFragment"));
        // No toast here shows that back from settings only closed it and did not reach home's
        // exit-confirm path.
        assertNull(ShadowToast.getTextOfLatestToast());

        PairMakingTest.tapCameraOnHome(this);
        pressBack();
        assertNull(fragment("PhotographicFragment"));
        assertTrue(home().isVisible());
        assertNull(ShadowToast.getTextOfLatestToast());
        // With only home left, one more back shows the exit-confirm toast instead of closing the
        // activity.
        pressBack();
        assertEquals(context().getString(R.string.back_confirm_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedOutShowsTheLoginEntryUntilTheLoginBroadcast() throws Exception {
        startApp();
        // A signed-out start shows the login fragment, so the test polls until it appears before
        // skipping it.
        assertTrue(waitFor(() -> fragment("login") != null));
        // Skipping login leaves the app signed out, which is why settings shows the login entry
        // and hides the name and exit.
        view(fragment("login"), R.id.no_login).performClick();
        idle(300);
        SettingFragment settings = openSettings();
        assertEquals(View.VISIBLE, view(settings, R.id.txv_login).getVisibility());
        assertEquals(View.GONE, view(settings, R.id.txv_userName).getVisibility());
        assertEquals(View.GONE, view(settings, R.id.exit).getVisibility());
        view(settings, R.id.txv_login).performClick();
        idle(300);
        assertNotNull(fragment("login"));

        // Signing in alone does not touch the open screen; the same fragment instance switches to
        // the signed-in layout only once the login broadcast arrives.
        signIn("bea");
        activity.sendBroadcast(new Intent("cn.zalvovo.login"));
        idle(300);
        assertEquals("bea", ((TextView) view(settings, R.id.txv_userName)).getText().toString());
        assertEquals(View.GONE, view(settings, R.id.txv_login).getVisibility());
        assertEquals(View.VISIBLE, view(settings, R.id.exit).getVisibility());
    }

    @Test
    public void nameAndIconBroadcastsUpdateTheHeader() {
        SettingFragment settings = signedInSettings("cid");
        // A second user is added only to get an avatar path different from the signed-in one.
        String otherIcon = (String) server.user(server.addUser("dot", "weibo", "dot"))
                .get("avatar");
        // An icon broadcast without the extra must leave the header on the stored icon path.
        activity.sendBroadcast(new Intent("userIconChange"));
        idle(300);
        assertEquals(pref("userIconPath"), iconUrl(settings));
        // Both broadcasts are sent before a single idle, so the header must apply each change on
        // its own.
        activity.sendBroadcast(
                new Intent("userIconChange").putExtra("userIconChange", otherIcon));
        activity.sendBroadcast(new Intent("userNameChange").putExtra("userNameChange", "cid2"));
        idle(300);
        assertEquals(otherIcon, iconUrl(settings));
        assertEquals("cid2", ((TextView) view(settings, R.id.txv_userName)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndBackCloses() {
        SettingFragment settings = signedInSettings("eve");
        view(settings, R.id.about).performClick();
        idle(300);
        Fragment about = fragment("AboutFragment");
        assertEquals("版本号：1.0", ((TextView) view(about, R.id.version_code)).getText().toString());
        view(about, R.id.left_setting).performClick();
        idle(300);
        assertNull(fragment("AboutFragment"));
        assertNotNull(fragment("SettingFragment"));
    }

    @Test
    public void feedbackNeedsFiveCharactersThenReportsAndCloses() {
        view(signedInSettings("fay"), R.id.feedback).performClick();
        idle(300);
        Fragment feedback = fragment("FeedbackFragment");
        EditText content = view(feedback, R.id.feedback_edittext_content);
        View send = view(feedback, R.id.right_setting);
        // Whitespace only counts as empty and gets the first toast; " abcd " is six characters but
        // four after trimming, so it gets the length toast, showing that the length is checked on
        // trimmed text.
        content.setText("   ");
        send.performClick();
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        content.setText(" abcd ");
        send.performClick();
        assertEquals("内容不能小于5字。", ShadowToast.getTextOfLatestToast());
        // Five characters pass, and the success toast, exactly one logged feedback line and the
        // closing of the screen all follow.
        content.setText("abcde");
        send.performClick();
        idle(300);
        assertEquals(context().getString(R.string.feed_back_successed),
                ShadowToast.getTextOfLatestToast());
        assertTrue(loggedFeedback("{内容：=abcde}"));
        assertNull(fragment("FeedbackFragment"));
    }

    @Test
    public void feedbackEnterCommits() {
        view(signedInSettings("gus"), R.id.feedback).performClick();
        idle(300);
        EditText content = view(fragment("FeedbackFragment"), R.id.feedback_edittext_content);
        content.setText("works well");
        // Enter is sent as a down and up pair, the way a keyboard delivers it, and submits just as
        // the send button does.
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        content.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle(300);
        assertTrue(loggedFeedback("{内容：=works well}"));
        assertNull(fragment("FeedbackFragment"));
    }

    @Test
    public void offlineFeedbackShowsTheNetworkTip() {
        view(signedInSettings("hil"), R.id.feedback).performClick();
        idle(300);
        Fragment feedback = fragment("FeedbackFragment");
        ((EditText) view(feedback, R.id.feedback_edittext_content)).setText("no network here");
        // The network is cut after typing but before sending, so the check happens at send time.
        offline();
        view(feedback, R.id.right_setting).performClick();
        idle(300);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        // On the network tip nothing is logged and the screen stays open with its text.
        assertFalse(loggedFeedback("{内容：=no network here}"));
        assertNotNull(fragment("FeedbackFragment"));
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static boolean loggedFeedback(String params) {
        String feedback = context().getString(R.string.feedback);
        // The expected line uses the feedback string as both event id and label, followed by the
        // params map's text.
        String expected = "event id=" + feedback + " label=" + feedback + " params=" + params;
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TCAgent")) {
            if (expected.equals(item.msg)) {
                count++;
            }
        }
        // Requiring exactly one match also fails a test that submits the same feedback twice.
        return count == 1;
    }

    private Dialog openLogoutDialog(SettingFragment settings) {
        view(settings, R.id.exit).performClick();
        idle(600);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void logoutAsksThenClearsTheAccount() {
        SettingFragment settings = signedInSettings("hal");
        Dialog dialog = openLogoutDialog(settings);
        // Cancel only closes the dialog; the token is still stored afterwards.
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(pref("token").isEmpty());

        dialog = openLogoutDialog(settings);
        // Confirming clears token, nickname and icon path to "" and switches the same fragment to
        // the signed-out layout.
        dialog.findViewById(R.id.sure).performClick();
        idle(300);
        assertFalse(dialog.isShowing());
        assertEquals("", pref("token"));
        assertEquals("", pref("nickName"));
        assertEquals("", pref("userIconPath"));
        assertEquals(View.VISIBLE, view(settings, R.id.txv_login).getVisibility());
        assertEquals(View.GONE, view(settings, R.id.txv_userName).getVisibility());
        assertEquals(View.GONE, view(settings, R.id.exit).getVisibility());
    }

    @Test
    public void exitTappedRightAfterTheAvatarStillAsks() {
        SettingFragment settings = signedInSettings("jay");
        // Settings is left to settle first; the exit tap then follows the avatar tap and its
        // dialog's dismissal at once, and must still open the logout dialog.
        idle(600);
        view(settings, R.id.img_userIcon).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        view(settings, R.id.exit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void offlineLogoutShowsTheNetworkTipAndKeepsTheAccount() {
        SettingFragment settings = signedInSettings("ida");
        // The token is captured before going offline so the test can show that a failed logout
        // keeps it unchanged.
        String token = pref("token");
        offline();
        openLogoutDialog(settings).findViewById(R.id.sure).performClick();
        idle(300);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof SweetAlertDialog);
        assertTrue(tip.isShowing());
        // The tip's title is the no-network string, and nickname and exit button stay as they were
        // signed in.
        assertEquals(context().getString(R.string.noNetWorkTip),
                ((TextView) tip.findViewById(R.id.title_text)).getText().toString());
        assertEquals(token, pref("token"));
        assertEquals("ida", pref("nickName"));
        assertEquals(View.VISIBLE, view(settings, R.id.exit).getVisibility());
    }
}
