/*
 * Exercises update checks, update downloads and the installed-app list inside the running app
 * under Robolectric, against the test server that serves versions and package bytes. A proxy
 * registered once with the Downloader singleton records every listener call in downloadEvents, and
 * tests look these events up by method name. An install is observed as the next activity the
 * application started, an ACTION_VIEW intent on the downloaded file. Network loss is produced by
 * swapping the shadow connectivity manager's active network and broadcasting the change. Start
 * checks call ApplicationStarter.init directly and record which callback fired, and @After removes
 * any store version a test published.
 */
package cn.zalvovo.fitapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.quatetix.fragment.setting.SettingFragment;
import org.quatetix.library.downloader.Downloader;
import org.quatetix.library.downloader.IDownloadListener;
import org.quatetix.library.persistance.SharePreferencePersistance;
import org.quatetix.manager.SettingManager;
import org.quatetix.manager.UserSetting;
import org.quatetix.micorprovider.entity.VersionInfo;
import org.quatetix.micorprovider.web.ResultCode;
import org.quatetix.micorprovider.web.normal.NormalResponse;
import org.quatetix.micorprovider.manager.InstalledAppInfo;
import org.quatetix.micorprovider.manager.InstalledAppManager;
import org.quatetix.views.SatelliteMenu;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Updates: the check from Settings, the download and install of the new version, the check at start
 * (ApplicationStarter through the app-center session protocol) and the installed-app list.
 */
public class UpdateTest extends AppTestBase {

    /**
     * The package under which tests publish a version; removeStoreVersion deletes it after each
     * test so one test's version does not carry into the next.
     */
    private static final String STORE_PACKAGE = "com.fal.appmarket";

    /** What the Downloader tells its listeners: method name and arguments. */
    private static final List<Object[]> downloadEvents = new CopyOnWriteArrayList<>();

    static {
        // The listener is registered in a static block, so it is added once per class load to the
        // process-wide Downloader; the list is copy-on-write so tests can iterate it while
        // callbacks add to it.
        Downloader.getInstance().registerListener((IDownloadListener) Proxy.newProxyInstance(
                UpdateTest.class.getClassLoader(), new Class<?>[] { IDownloadListener.class },
                (proxy, method, args) -> {
                    // Object methods are answered locally, with equals by identity, a constant
                    // hashCode and a fixed toString, so the downloader can keep the proxy in
                    // collections without recording those calls.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0]
                                : method.getName().equals("hashCode") ? 1 : "recorder";
                    }
                    // Each event holds the method name at index 0 and the call's arguments after
                    // it, so event[n] is the call's n-th argument counting from 1.
                    Object[] event = new Object[args.length + 1];
                    event[0] = method.getName();
                    System.arraycopy(args, 0, event, 1, args.length);
                    downloadEvents.add(event);
                    return null;
                }));
    }

    @After
    public void removeStoreVersion() {
        server.removeVersion(STORE_PACKAGE);
    }

    // ------------------------------------------------------------------ Settings → check_update

    @Test
    public void checkFromSettingsOffersNewerVersionAndConfirmDownloadsAndInstallsIt() throws Exception {
        // The event list is static and keeps calls from earlier tests, so it is emptied before
        // counting.
        downloadEvents.clear();
        Dialog dialog = checkFromSettings();
        assertEquals("升级提示", text(dialog, R.id.tv_title));
        assertEquals("发现新版本：1.1", text(dialog, R.id.tv_content));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cancel).getVisibility());

        // A double tap: the second request finds the first one running.
        dialog.findViewById(R.id.sure).performClick();
        // The second tap finds the first download running; it gets the in-progress toast, and no
        // second task starts, which onTaskStart's count of 1 confirms below.
        dialog.findViewById(R.id.sure).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("新版本下载正在进行中，请到通知栏查看。", toast());

        Intent install = waitForInstall();
        // The file is named "FitApp" plus the version name with no extension, directly under the
        // downloader's path.
        String path = Downloader.getInstance().getDownloadPath(context()) + "FitApp1.1";
        assertEquals(Uri.fromFile(new File(path)), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The saved file must equal byte for byte what apk builds for that package and version
        // line.
        assertArrayEquals(apk("cn.zalvovo.fitapp 1.1"), Files.readAllBytes(new File(path).toPath()));
        assertEquals("FitApp新版本下载完成。", toast());

        String url = "https://store.example/apk/cn.zalvovo.fitapp-2.apk";
        // On this event index 2 holds the URL and index 4 the progress, which must end at 100.
        Object[] progress = event("onUpdateProgress");
        assertEquals(url, progress[2]);
        assertEquals(100f, (Float) progress[4], 0.01f);
        assertEquals(path, event("onCompleted")[4]);
        assertEquals(1, count("onTaskStart"));

        NotificationManager notifications = (NotificationManager) context()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hash of the package name string.
        Notification notice = shadowOf(notifications).getNotification("cn.zalvovo.fitapp".hashCode());
        assertEquals("FitApp1.1 下载完成。", notice.tickerText.toString());
        // Tapping the finished notification opens the same package file as the install intent.
        Intent noticeIntent = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(install.getData(), noticeIntent.getData());
    }

    @Test
    public void checkFromSettingsOfflineUpToDateAndOnServerError() throws Exception {
        startApp();
        SettingFragment settings = openSettings();
        ConnectivityManager connectivity = connectivity();
        // The current network is kept so it can be restored once the offline case has been
        // checked.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        view(settings, R.id.check_update).performClick();
        idle(300);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("网络未连接，请检查网络设置", text(tip, R.id.title_text));
        tip.dismiss();
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A server error shows its message and offers nothing.
        server.failNextStoreRequest(998, "维护中");
        view(settings, R.id.check_update).performClick();
        idle(1500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ResultCode.getEnum(998).errorMsg, ShadowToast.getTextOfLatestToast());

        // The installed version is the one the store offers.
        PackageInfo installed = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
        // Installing code 2, the version the store offers here, makes the check report that the
        // app is up to date, in a dialog that has only the confirm button.
        installed.versionCode = 2;
        shadowOf(context().getPackageManager()).installPackage(installed);
        Dialog dialog = checkFromSettings();
        assertEquals("当前已是最新版本", text(dialog, R.id.tv_content));
        assertEquals(View.GONE, dialog.findViewById(R.id.cancel).getVisibility());
        dialog.findViewById(R.id.sure).performClick();
        assertFalse(dialog.isShowing());
    }

    // ------------------------------------------------------------------ download

    @Test
    public void droppedNetworkPausesDownloadAndConnectivityBroadcastResumesIt() throws Exception {
        Dialog dialog = checkFromSettings();
        ConnectivityManager connectivity = connectivity();
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A disconnected wifi network is made active and broadcast before confirming, so the
        // download pauses with a toast and no install activity starts.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(lost);
        context().sendBroadcast(connectivityChange(lost));
        dialog.findViewById(R.id.sure).performClick();
        idle(1000);
        assertEquals("网络异常，请检查网络连接，FitApp新版本下载任务暂停。", toast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Restoring and broadcasting the network resumes the download; the resume toast is the one
        // before the last toast shown.
        context().sendBroadcast(connectivityChange(network));
        Intent install = waitForInstall();
        List<String> toasts = toasts();
        assertEquals("FitApp新版本下载已经恢复。", toasts.get(toasts.size() - 2));
        assertTrue(new File(install.getData().getPath()).isFile());
    }

    @Test
    public void existingPackageFileCountsAsDownloaded() throws Exception {
        // A one-byte file already under the expected name counts as downloaded; install opens it
        // as is, its length is still 1 and no task starts.
        File file = new File(Downloader.getInstance().getDownloadPath(context()) + "FitApp1.1");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        downloadEvents.clear();
        checkFromSettings().findViewById(R.id.sure).performClick();
        Intent install = waitForInstall();
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("新版本已经存在，无需重新下载。", toast());
        assertEquals(1, file.length());
        assertEquals(0, count("onTaskStart"));
    }

    // ------------------------------------------------------------------ check at start

    @Test
    public void startWithForcedNewerVersionDownloadsAndInstallsIt() throws Exception {
        // Due for the weekly offer too: forced, it must not take that path.
        setting().autoCheckUpdate = true;
        // A zero checkUpdateDay makes the weekly offer due, yet a forced version goes straight to
        // download and install and leaves checkUpdateDay at 0.
        setting().checkUpdateDay = 0;
        server.putVersion(new BackendServer.Version(STORE_PACKAGE, "store", 5, "5.0", true, "forced"));
        Intent install = waitForInstall();
        File file = new File(Downloader.getInstance().getDownloadPath(context()) + "FitApp5.0");
        assertEquals(Uri.fromFile(file), install.getData());
        assertArrayEquals(apk(STORE_PACKAGE + " 5.0"), Files.readAllBytes(file.toPath()));
        assertEquals(0, setting().checkUpdateDay);
    }

    @Test
    public void startOffersUnforcedUpdateOnceSevenDaysHavePassed() throws Exception {
        idle(500);
        server.putVersion(new BackendServer.Version(STORE_PACKAGE, "store", 5, "5.0", false, "weekly"));
        UserSetting setting = setting();
        setting.autoCheckUpdate = true;
        long now = System.currentTimeMillis();
        // Seven days and one minute ago is past the threshold, so the check offers version 5 and
        // stamps checkUpdateDay with a time no earlier than now, and that stamp is the one saved
        // under this preferences name.
        setting.checkUpdateDay = now - TimeUnit.DAYS.toMillis(7) - 60000;
        assertEquals("[auto 5]", startChecks());
        assertTrue(setting.checkUpdateDay >= now);
        UserSetting saved = new SharePreferencePersistance().restoreBean(context(),
                "com.zalvovo.market.prefence.setting_1.0", UserSetting.class);
        assertEquals(setting.checkUpdateDay, saved.checkUpdateDay);

        // Six days ago is not yet due; with autoCheckUpdate off nothing is offered even at 0, and
        // the day stays 0.
        setting.checkUpdateDay = now - TimeUnit.DAYS.toMillis(6);
        assertEquals("[]", startChecks());
        setting.checkUpdateDay = 0;
        setting.autoCheckUpdate = false;
        assertEquals("[]", startChecks());
        assertEquals(0, setting.checkUpdateDay);

        // Not newer than the installed version: neither forced nor offered.
        server.putVersion(new BackendServer.Version(STORE_PACKAGE, "store", 1, "1.0", true, "same"));
        // Code 1 equals the installed version, so even a forced one is ignored, while code 2 is
        // reported through onForceUpdate.
        setting.autoCheckUpdate = true;
        assertEquals("[]", startChecks());
        server.putVersion(new BackendServer.Version(STORE_PACKAGE, "store", 2, "2.0", true, "newer"));
        assertEquals("[force 2]", startChecks());
    }

    @Test
    public void expiredSessionIsRenewedAndTheCheckRetried() throws Exception {
        idle(500);
        // With the session expired the first check fails; still getting "force 3" shows the
        // session is renewed and the check retried.
        server.expireSessions();
        server.putVersion(new BackendServer.Version(STORE_PACKAGE, "store", 3, "3.0", true, "forced"));
        assertEquals("[force 3]", startChecks());
    }

    @Test
    public void startDeletesThePackageOfTheInstalledVersion() throws Exception {
        idle(500);
        // A package file named for version 1.0, the installed one, is removed by the start check.
        File file = new File(Downloader.getInstance().getDownloadPath(context()) + "FitApp1.0");
        assertTrue(file.createNewFile());
        startChecks();
        assertFalse(file.exists());
    }

    @Test
    public void errorReplyWithoutDataKeepsItsCodeAndMessage() throws Exception {
        // The anonymous subclass sets the response bytes directly; a body with code and errormsg
        // but no data must still fill both fields.
        NormalResponse reply = new NormalResponse() {
            {
                mBytesEntity = "{\"code\":5,\"errormsg\":\"no such action\"}".getBytes(StandardCharsets.UTF_8);
            }
        };
        reply.parse();
        assertEquals(5, reply.code);
        assertEquals("no such action", reply.errormsg);
    }

    // ------------------------------------------------------------------ installed apps

    @Test
    public void packageBroadcastsUpdateInstalledAppsAndNotifyListeners() throws Exception {
        idle(500);
        // The manager is a singleton, so the listener is removed in finally to keep later tests
        // from receiving calls.
        InstalledAppManager apps = InstalledAppManager.getInstance();
        List<String> changes = new ArrayList<>();
        InstalledAppManager.InstalledAppChangedListener listener = new InstalledAppManager.InstalledAppChangedListener() {
            @Override
            public void onAppChanged() {
                changes.add("changed");
            }

            @Override
            public void onAppAdded(InstalledAppInfo app) {
                changes.add("added " + app.packageName + " " + app.localVersionCode);
            }

            @Override
            public void onAppRemoved(InstalledAppInfo app) {
                changes.add("removed " + app.packageName);
            }
        };
        apps.addInstalledAppChangedListener(listener);
        try {
            install("org.example.other", 1);
            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "org.example.other");
            install("org.example.other", 2);
            packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "org.example.other");
            // A replace broadcast for the app's own package must not add it to the list; its info
            // is reached through getMineAppInfo.
            packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, context().getPackageName());
            assertEquals(2, apps.getInstalledApp(context(), "org.example.other").localVersionCode);
            assertEquals(1, count(apps.getAllInstalledPackageNames(context()), "org.example.other"));
            assertEquals(0, count(apps.getAllInstalledPackageNames(context()), context().getPackageName()));
            assertEquals(context().getPackageName(), apps.getMineAppInfo(context()).packageName);

            packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "org.example.other");
            assertEquals(0, count(apps.getAllInstalledPackageNames(context()), "org.example.other"));
            // The list records the callbacks of all five broadcasts in order; a replace reports
            // the package as added again with its new version code.
            assertEquals("[changed, added org.example.other 1, changed, added org.example.other 2, changed, "
                    + "removed org.example.other, changed]", changes.toString());
        } finally {
            apps.removeInstalledAppChangedListener(listener);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Opens Settings, taps check_update and returns the dialog that answers. */
    private Dialog checkFromSettings() throws Exception {
        startApp();
        SettingFragment settings = openSettings();
        view(settings, R.id.check_update).performClick();
        // It waits for a dialog carrying tv_content, the layout of the update answer, rather than
        // for any dialog.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_content) != null));
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the start's version check again, as a new start of the app would, and lists its outcome. */
    private String startChecks() throws Exception {
        List<String> outcome = new ArrayList<>();
        List<Boolean> finished = new ArrayList<>();
        // init runs again on the singleton; onFinish only marks completion, and the later idle
        // gives force or auto callbacks that come after it time to arrive.
        ApplicationStarter.getInstance().init(context(), new ApplicationStarter.OnInitFinishListener() {
            @Override
            public void onFinish() {
                finished.add(true);
            }

            @Override
            public void onForceUpdate(Context context, VersionInfo versionInfo) {
                outcome.add("force " + versionInfo.versionCode);
            }

            @Override
            public void onAutoUpdate(Context context, VersionInfo versionInfo) {
                outcome.add("auto " + versionInfo.versionCode);
            }
        });
        assertTrue(waitFor(() -> !finished.isEmpty()));
        idle(1500);
        // The outcome reads as a list, for example "[auto 5]", or "[]" when neither callback
        // fired.
        return outcome.toString();
    }

    private static UserSetting setting() {
        // Tests set fields on the returned setting and then run startChecks, which reads them.
        return SettingManager.getInstance().loadUserSetting(context());
    }

    private static Intent waitForInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        // After peeking, get consumes the intent, so a later waitForInstall does not find it
        // again.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    private static byte[] apk(String line) {
        // 2048 copies of the line plus a newline; for "cn.zalvovo.fitapp 1.1" that is 22 bytes
        // each, 45056 bytes in all.
        return (line + "\n").repeat(2048).getBytes(StandardCharsets.UTF_8);
    }

    private static Object[] event(String name) {
        for (Object[] event : downloadEvents) {
            if (event[0].equals(name)) {
                return event;
            }
        }
        // A missing event fails the test and names the method that was expected.
        throw new AssertionError("no " + name);
    }

    private static int count(String name) {
        int n = 0;
        for (Object[] event : downloadEvents) {
            n += event[0].equals(name) ? 1 : 0;
        }
        return n;
    }

    private static int count(List<String> list, String value) {
        int n = 0;
        for (String item : list) {
            n += item.equals(value) ? 1 : 0;
        }
        return n;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, also of one with its own view (Toaster). */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with its own view is read from its android.R.id.message TextView, and otherwise
        // from the shadow's text.
        View view = toast.getView();
        return view == null ? ShadowToast.getTextOfLatestToast()
                : ((TextView) view.findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // Every shown toast is read through its own view, so each one must carry an
        // android.R.id.message TextView.
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(((TextView) toast.getView().findViewById(android.R.id.message)).getText().toString());
        }
        return texts;
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static Intent connectivityChange(NetworkInfo info) {
        // The change carries the network info as an extra, as the system's broadcast does.
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    private static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The package gets application info with a source path, as an installed package has.
        info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
        info.applicationInfo.publicSourceDir = info.applicationInfo.sourceDir;
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    /**
     * Delivers a package broadcast as the system does, to the receiver the manifest declares for it
     * (Robolectric's own delivery ignores the manifest's data scheme and would match no receiver).
     */
    private static void packageBroadcast(String action, String packageName) throws Exception {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = context().getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver must match; it is built through its no-argument
        // constructor, and onReceive runs at once on the test thread.
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = (BroadcastReceiver) context().getClassLoader()
                .loadClass(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance();
        receiver.onReceive(context(), intent);
    }
}
