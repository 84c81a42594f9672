/*
 * Tests the login fragment, which home opens for a signed-out user and settings opens from
 * txv_login. A successful sign-in is checked through the stored token, nickName and userIconPath
 * preferences, through server.user looked up by that token, through the "cn.zalvovo.login"
 * broadcast and through login closing. Failures are checked by a toast or dialog, login still open
 * and an empty token. switchWeiboBackOn restores the server's weibo switch after each test, since
 * one test turns it off.
 */
package cn.zalvovo.fitapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.quatetix.fragment.setting.SettingFragment;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.views.xalterdialog.SweetAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing in: the login screen home opens for a signed-out user, and the one settings opens. */
public class LoginTest extends AppTestBase {

    @After
    public void switchWeiboBackOn() {
        server.setWeiboLogin(true);
    }

    /**
     * "" is the default, so an empty result means nothing was stored.
     */
    private static String pref(String key) {
        return SharePreferencePersistance.readString(context(), key, "");
    }

    /**
     * Registers a package under this name with the shadow package manager so the app finds it
     * installed; wechatNotInstalledAsksToInstallIt skips this and gets the install prompt.
     */
    private static void installWechat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(context().getPackageManager()).installPackage(wechat);
    }

    /** Starts the app signed out and returns the login screen home opens. */
    private Fragment startSignedOut() throws Exception {
        // No signIn before startApp, so home opens login; waitFor allows for the delay before it
        // appears.
        startApp();
        assertTrue(waitFor(() -> fragment("login") != null));
        return fragment("login");
    }

    private boolean sent(String action) {
        // Scans every broadcast the application sent, not only the latest.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void wechatSignInStoresTheAccountAndCloses() throws Exception {
        installWechat();
        Fragment login = startSignedOut();
        view(login, R.id.wechat).performClick();
        assertTrue(waitFor(() -> fragment("login") == null));
        // The stored token has to name an account the server created for this sign-in.
        Map<String, Object> user = server.user(pref("token"));
        assertEquals("wechat", user.get("comefrom"));
        assertEquals("微信用户", pref("nickName"));
        // The stored icon path is the avatar the server holds for the account.
        assertEquals(user.get("avatar"), pref("userIconPath"));
        assertTrue(sent("cn.zalvovo.login"));
        assertNotNull(home());
        // The platform's avatar shows in settings (96 px wide), not a placeholder.
        ImageView icon = view(openSettings(), R.id.img_userIcon);
        assertTrue(waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 96));
    }

    @Test
    public void wechatNotInstalledAsksToInstallIt() throws Exception {
        Fragment login = startSignedOut();
        view(login, R.id.wechat).performClick();
        idle(500);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment("login"));
        assertEquals("", pref("token"));
    }

    @Test
    public void weiboSignInWhenTheSwitchIsOn() throws Exception {
        // Stored before start, so login shows the sina button.
        SharePreferencePersistance.write(context(), "weiboLogin", "1");
        Fragment login = startSignedOut();
        View sina = view(login, R.id.sina);
        assertEquals(View.VISIBLE, sina.getVisibility());
        sina.performClick();
        assertTrue(waitFor(() -> fragment("login") == null));
        assertEquals("weibo", server.user(pref("token")).get("comefrom"));
        assertEquals("微博用户", pref("nickName"));
    }

    @Test
    public void homeStoresTheWeiboSwitchAndAnOffSwitchHidesWeibo() throws Exception {
        server.setWeiboLogin(false);
        Fragment login = startSignedOut();
        // Home fetches the switch from the server and stores "0", and login then hides sina.
        assertTrue(waitFor(() -> "0".equals(pref("weiboLogin"))));
        assertEquals(View.GONE, view(login, R.id.sina).getVisibility());
    }

    @Test
    public void notNowClosesLogin() throws Exception {
        Fragment login = startSignedOut();
        view(login, R.id.no_login).performClick();
        idle(300);
        assertNull(fragment("login"));
        assertNotNull(home());
        assertEquals("", pref("token"));
    }

    /** Code -1 (account disabled) shows its message and closes login and the screen below it. */
    @Test
    public void disabledAccountShowsItsMessageAndClosesTwoScreens() throws Exception {
        // The WeChat account of this device (the ShareSDK stand-in names it after the device id).
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID,
                "banned");
        // Registered under the device id set just above and then disabled, so the wechat sign-in
        // lands on a disabled account.
        server.disableUser(server.addUser("Wechat_banned", "wechat", "banned"));
        installWechat();
        // Login is closed from home first so the second login opens over settings.
        view(startSignedOut(), R.id.no_login).performClick();
        idle(300);
        SettingFragment settings = openSettings();
        view(settings, R.id.txv_login).performClick();
        idle(300);
        view(fragment("login"), R.id.wechat).performClick();
        assertTrue(waitFor(() -> fragment("login") == null));
        assertEquals("账户禁用", ShadowToast.getTextOfLatestToast());
        assertNull(fragment("SettingFragment"));
        assertEquals("", pref("token"));
    }

    @Test
    public void offlineSignInShowsTheNetworkTip() throws Exception {
        installWechat();
        Fragment login = startSignedOut();
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // The network goes off after login has opened, so the tap itself meets the missing
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        view(login, R.id.wechat).performClick();
        idle(500);
        // A SweetAlertDialog shows the tip while login stays open and no token is stored.
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(fragment("login"));
        assertEquals("", pref("token"));
    }
}
