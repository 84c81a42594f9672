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

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.until.OnclickUtils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend stand-in: the JVM's HTTP proxy points the
 * app's hosts at the stand-in on 127.0.0.1, and the device has a GPS fix in Shanghai.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected static BackendServer server;

    protected MainActivity activity;

    @Before
    public void setUpDevice() throws Exception {
        // Robolectric's clock starts again in every test, so the app's click debounce must too.
        Field lastClick = OnclickUtils.class.getDeclaredField("sLastClickTime");
        lastClick.setAccessible(true);
        lastClick.setLong(null, Long.MIN_VALUE / 2);
        if (server == null) {
            server = BackendServer.start("share text", true,
                    new BackendServer.Version("cn.zalvovo.fitapp", "fitapp", 2, "1.1", false, "new"));
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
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

    protected static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    protected void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(300);
    }
}
