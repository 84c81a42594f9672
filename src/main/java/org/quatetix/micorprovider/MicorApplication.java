/*
 * Holds app-wide device and app facts and does one-time startup wiring. init runs its steps only
 * once per instance. It first reads screen size, OS, device, identifiers, package and app name. It
 * then sets the server protocol mode, the toast layout, the download progress interval and the
 * image loader. Finally it records the files directory. The order matters: the image loader's
 * memory-cache image bounds are computed from screenWidth and screenHeight, so initConstants must
 * run before initSetting. The mac and imei values are read again on demand if they are empty.
 */
package org.quatetix.micorprovider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import org.quatetix.library.downloader.Downloader;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import org.quatetix.library.views.Toaster;
import org.quatetix.micorprovider.util.DeviceUtil;
import org.quatetix.micorprovider.web.Protocol;
import org.quatetix.micorprovider.web.ServerAPI;

public class MicorApplication {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static MicorApplication sInstance = new MicorApplication();

    public int osVersionCode;
    public String phoneType;
    public int screenWidth;
    public int screenHeight;

    public String appName;
    public String packageName;

    /** 文件存储路径 **/
    public String fileDir;

    /** mac 和 imei 不直接开放，只能通过方法的调用来获取 */
    private String mac;
    private String imei;
    public String imsi;

    private boolean isInited;

    /**
     * Handed to Downloader.setUpdateProgressInterval during init.
     */
    private static final int DOWNLOAD_UPDATE_INTERVAL = 600;
    /**
     * Equals 2,097,152 bytes. It is used both as the LRU memory cache limit and as the
     * memoryCacheSize setting.
     */
    private static final int MAX_MEMORY_CACHE = 2 * 1024 * 1024;
    /**
     * Equals 52,428,800 bytes of disk cache for downloaded images.
     */
    private static final int MAX_DISC_CACHE = 50 * 1024 * 1024;

    public static MicorApplication getInstance() {
        return sInstance;
    }

    private MicorApplication() {
    }

    public void init(Context context) {
        if (!isInited) {
            // The flag is set before any step runs, so a repeated call returns immediately even if
            // a step below throws.
            isInited = true;
            initConstants(context);
            initSetting(context);

            // fileDir stays null until every earlier init step has finished.
            fileDir = context.getFilesDir().getAbsolutePath();
        }
    }

    /**
     * Only Toaster is torn down; isInited stays true, so a later init call on this instance does
     * nothing.
     */
    public void destroy(Context context) {
        // 退出时销毁 Toaster
        Toaster.destory();
    }

    private void initSetting(Context context) {
        ServerAPI.setProtocolMode(Protocol.Mode.NORMAL_WITHSESSION);
        Toaster.init(context, R.layout.common_toast, android.R.id.message);
        Downloader.getInstance().setUpdateProgressInterval(DOWNLOAD_UPDATE_INTERVAL);
        initImageLoader(context);
    }

    /**
     * Shows placeholders while loading and for empty or failed URIs, fades images in over 200 ms,
     * and caches in both memory and disk.
     */
    private void initImageLoader(Context context) {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.common_image_loading)
                .showImageForEmptyUri(R.drawable.common_image_failed)
                .showImageOnFail(R.drawable.common_image_failed)
                .displayer(new FadeInBitmapDisplayer(200))
                .imageScaleType(ImageScaleType.EXACTLY)
                .cacheInMemory(true).cacheOnDisk(true).build();

        // Large screens use 40% of each side and smaller ones use half, truncated to int. For
        // example, 1080x1920 gives 432x768, 720x1280 gives 360x640, and 721 wide gives 360. Width
        // and height are tested against their own thresholds.
        int maxImageWidth = (int) (screenWidth >= 1080 ? screenWidth / 2.5 : screenWidth / 2);
        int maxImageHeigth = (int) (screenHeight >= 1920 ? screenHeight / 2.5 : screenHeight / 2);

        // Disk files are named by MD5 of the URI, and tasks run first-in first-out on 5 threads.
        // Only one decoded size per image URI is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new LRULimitedMemoryCache(MAX_MEMORY_CACHE)).diskCacheSize(MAX_DISC_CACHE)
                .memoryCacheExtraOptions(maxImageWidth, maxImageHeigth)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCacheSize(MAX_MEMORY_CACHE).memoryCacheSizePercentage(13).threadPriority(3)
                .threadPoolSize(5)
                .defaultDisplayImageOptions(defaultOptions).build();
        ImageLoader.getInstance().init(config);
        // Lets the loader cope with slow network streams when fetching images.
        ImageLoader.getInstance().handleSlowNetwork(true);
    }

    @SuppressLint("NewApi")
    private void initConstants(Context context) {

        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // Display.getSize exists only from API 13, so older systems use the deprecated getWidth
        // and getHeight; the NewApi lint suppression covers the getSize call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        } else {
            Point outSize = new Point();
            display.getSize(outSize);
            screenWidth = outSize.x;
            screenHeight = outSize.y;
        }

        osVersionCode = Build.VERSION.SDK_INT;
        phoneType = Build.DEVICE;
        // These lookups may yield empty values; getMac and getIMEI retry them, but imsi is kept as
        // read here.
        mac = DeviceUtil.getLocalMacAddress(context);
        imei = DeviceUtil.getIMEI(context);
        imsi = DeviceUtil.getImsi(context);

        packageName = context.getPackageName();

        appName = context.getString(R.string.app_name);
    }

    // 获取这个用户的标记码
    public String getMac(Context context) {
        // TextUtils.isEmpty treats null as empty, so a failed lookup is retried on every call
        // until a non-empty value is cached.
        if (TextUtils.isEmpty(mac)) {
            mac = DeviceUtil.getLocalMacAddress(context);
        }
        return mac;
    }

    public String getIMEI(Context context) {
        // Same retry rule as getMac: the lookup runs again only while the cached IMEI is null or
        // empty.
        if (TextUtils.isEmpty(imei)) {
            imei = DeviceUtil.getIMEI(context);
        }
        return imei;
    }
}
