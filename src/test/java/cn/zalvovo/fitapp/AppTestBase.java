package cn.zalvovo.fitapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.quatetix.fragment.setting.SettingFragment;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.views.SatelliteMenu;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemClock;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend stand-in: the JVM's HTTPS proxy points the
 * app's hosts at the stand-in on 127.0.0.1, whose certificate HTTPS connections trust, and the
 * device has a GPS fix in Shanghai.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected static BackendServer server;

    protected MainActivity activity;

    /** The device clock at the end of the last test: Robolectric resets it, a device does not. */
    private static long lastClock;

    @Before
    public void setUpDevice() {
        // Static state of the app (such as the click debounce) survives from test to test, so
        // the clock goes on from where the last test left it.
        ShadowSystemClock.advanceBy(
                Duration.ofMillis(Math.max(0, lastClock - SystemClock.uptimeMillis())));
        if (server == null) {
            server = BackendServer.start("share text", true,
                    new BackendServer.Version("cn.zalvovo.fitapp", "fitapp", 2, "1.1", false, "new"));
        }
        // Each graphics mode's sandbox has its own stand-in: the proxy points at this one, and
        // HTTPS trusts its certificate.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(BackendServer.trustingSocketFactory());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void keepClock() {
        lastClock = SystemClock.uptimeMillis() + 1000;
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in a new user of the stand-in and returns its token. */
    protected String signIn(String name) {
        String token = server.addUser(name, "wechat", name);
        SharePreferencePersistance.write(context(), "token", token);
        SharePreferencePersistance.write(context(), "nickName", name);
        return token;
    }

    /** Starts MainActivity and waits until home is shown. */
    protected MainActivity startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2500);
        return activity;
    }

    /** Lets the main looper run for the given time while background threads do their work. */
    protected static void idle(long millis) {
        long end = SystemClock.uptimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (SystemClock.uptimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, 10 s of real time at most. */
    protected static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle(100);
            if (condition.call()) {
                return true;
            }
        }
        return false;
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected HomeFragment home() {
        return (HomeFragment) fragment(HomeFragment.FRAGMENT_TAG);
    }

    /** Opens settings the way a user does: home's satellite menu, then its "me" item. */
    protected SettingFragment openSettings() {
        SatelliteMenu menu = view(home(), R.id.animButtons);
        menu.findViewById(R.id.sat_main).performClick();
        View me = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).getId() == R.id.sat_item) {
                me = menu.getChildAt(i); // the items are added newest, nearby, recommend, me
            }
        }
        me.performClick();
        idle(300);
        return (SettingFragment) fragment("SettingFragment");
    }

    protected static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    protected void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(300);
    }
}
