/*
 * Runs the app's startup sequence through one eagerly created instance. init first initializes the
 * platform layer, sets the server address, starts statistics and image loading, and registers the
 * network-state receiver, all on the calling thread. It then hands the remaining work to
 * InitDataTask. That task deletes the installed-version package and fills the installed-app cache,
 * then calls the listener's onFinish and starts a version check whose answer may lead to
 * onForceUpdate or onAutoUpdate. destroy releases the platform layer that init set up.
 */
package cn.zalvovo.fitapp;

import android.content.Context;
import android.text.TextUtils;

import org.quatetix.library.async.PlusAsyncTask;
import org.quatetix.manager.SettingManager;
import org.quatetix.manager.UserSetting;
import org.quatetix.micorprovider.MicorApplication;
import org.quatetix.micorprovider.controller.NewVersionController;
import org.quatetix.micorprovider.entity.VersionInfo;
import org.quatetix.micorprovider.manager.InstalledAppManager;
import org.quatetix.micorprovider.web.OnReceiveListener;
import org.quatetix.micorprovider.web.ServerAPI;
import org.quatetix.until.ImageHelper;
import org.quatetix.until.TDReporter;

public class ApplicationStarter {
    private static final boolean DEBUG = false;// 正式包改false

    /**
     * Set by initConfig and passed to ServerAPI; it stays empty until init has run.
     */
    private static String SERVER_URL = "";

    /**
     * Created when the class loads, so getInstance never returns null and every caller shares the
     * same state.
     */
    private static ApplicationStarter sInstance = new ApplicationStarter();

    private ApplicationStarter() {

    }

    public static ApplicationStarter getInstance() {
        return sInstance;
    }

    /**
     * initConfig runs before the background task is started, so the server address is set before
     * the version check in checkNeedForceUpdate sends its request. The listener must not be null,
     * since onProgressUpdate and the version callback call it without a check.
     */
    public void init(Context context, OnInitFinishListener listener) {
        MicorApplication.getInstance().init(context);

        // 配置
        initConfig(context);

        // 统计
        TDReporter.init(context, DEBUG);

        // 异步加载图片
        ImageHelper.init(context);

        // 注册广播接收者
        registerReceiver(context);

        // 后台初始化，完成后在主线程回调
        new InitDataTask().execute("InitDataTask", context, listener);

    }

    public void destroy(Context context) {
        MicorApplication.getInstance().destroy(context);
    }

    private void initConfig(Context context) {
        // 配置服务器地址
        SERVER_URL = "https://api.example/";
        ServerAPI.setServerUrl(SERVER_URL);

    }

    /**
     * Body of the background step; any exception thrown here is caught in InitDataTask, so the
     * listener is still reached.
     */
    private void initAsync(Context context) {
        // 删除已经安装的最新版本安装包
        NewVersionController.getInstance().deleteCurrentVersionFile(context);

        // 初始化已经安装应用的缓存
        InstalledAppManager.getInstance().init(context);

    }

    private void initAsyncCompleted(Context context, OnInitFinishListener listener) {

    }

    /**
     * Background step of init. publishProgress sits in finally, so onProgressUpdate, and with it
     * onFinish and the version check, runs whether initAsync succeeds or throws.
     */
    private class InitDataTask extends PlusAsyncTask {

        @Override
        public Object doInBackground(Object... params) {
            Context context = (Context) params[0];
            OnInitFinishListener listener = (OnInitFinishListener) params[1];
            try {
                initAsync(context);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                publishProgress(context, listener);
            }

            return null;
        }

        @Override
        public void onProgressUpdate(Object... params) {
            // onFinish comes before the version check, so the listener learns that startup
            // finished even if the check never answers.
            OnInitFinishListener listener = (OnInitFinishListener) params[1];
            listener.onFinish();

            Context context = (Context) params[0];
            checkNeedForceUpdate(context, listener);
        }
    }

    private void registerReceiver(Context context) {
        NewVersionController.getInstance().registerNetworkStateReceiver(context);
    }

    /**
     * Asks for the latest version info and picks one of three outcomes: nothing, a forced update,
     * or a periodic optional update.
     */
    private void checkNeedForceUpdate(final Context context, final OnInitFinishListener listener) {
        NewVersionController.getInstance().requestVersionInfo(context, (short) 1002,
                new OnReceiveListener<VersionInfo>() {

                    @Override
                    public void onSucceed(VersionInfo versionInfo) {
                        // All three fields must be present and the download address non-empty;
                        // otherwise the answer is ignored.
                        if (versionInfo != null && versionInfo.forceUpdate != null
                                && versionInfo.versionCode != null
                                && !TextUtils.isEmpty(versionInfo.rsurl)) {
                            // 当前应用的versionCode 小于从接口中获取到的值时，才需要更新
                            boolean isNeedUpdate = NewVersionController.getInstance()
                                    .isNeedUpdate(context, versionInfo.versionCode);
                            if (isNeedUpdate) {
                                // A forced update is reported every time, with no seven-day limit
                                // and no check of the user's auto-update setting.
                                if (versionInfo.forceUpdate == 1) {
                                    listener.onForceUpdate(context, versionInfo);

                                } else {
                                    UserSetting setting = SettingManager.getInstance()
                                            .loadUserSetting(context);
                                    long currentTime = System.currentTimeMillis();
                                    boolean needUpdate = false;
                                    try {
                                        // If the day count cannot be computed, needUpdate stays
                                        // false and no prompt is shown.
                                        needUpdate = (getQuotDay(currentTime,
                                                setting.checkUpdateDay) >= 7 ? true : false);
                                    } catch (Exception e) {

                                    }
                                    if (setting.autoCheckUpdate && needUpdate) { // 微更新升级周期为7天
                                        // The time is stored only when the prompt is shown, so the
                                        // next optional prompt waits seven whole days from now.
                                        // Example: a stamp 8 days old gives 8 ≥ 7 and prompts; one
                                        // 6 days 23 hours old gives 6 and does not.
                                        setting.checkUpdateDay = currentTime;
                                        SettingManager.getInstance().saveUserSetting(context);
                                        listener.onAutoUpdate(context, versionInfo);
                                    }

                                }

                            }
                        }

                    }

                });

    }

    /**
     * Whole days between two millisecond times, truncated toward zero: 604,800,000 ms gives 7 and
     * 604,799,999 gives 6; a d2 later than d1 gives zero or a negative count.
     */
    private long getQuotDay(long d1, long d2) {
        long quot = d1 - d2;
        try {
            quot = quot / 1000 / 60 / 60 / 24;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return quot;
    }

    /**
     * Callbacks for init: onFinish is called after the background step, and the two update
     * callbacks come later, from the version answer, only when an update applies.
     */
    public interface OnInitFinishListener {

        public void onFinish();

        public void onForceUpdate(Context context, VersionInfo versionInfo);

        public void onAutoUpdate(Context context, VersionInfo versionInfo);

    }

}
