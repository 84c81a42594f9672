/*
 * Wraps the Universal Image Loader singleton. init builds the caches and the default placeholder
 * options and must run before any display or load call. displayImage uses those defaults, while
 * displayPhoto and displayUserIcon build options per call that use one drawable for the loading,
 * empty-URL and failure states. Both display paths store the last URL on the view under
 * R.id.image_url and skip a repeat of that URL.
 */
package org.quatetix.until;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.zalvovo.fitapp.R;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class ImageHelper {

	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes for the disc cache. MAX_MEMORY_CACHE is 10 * 1024 * 1024
	 * = 10,485,760 bytes, the limit given to the LRU memory cache.
	 */
	private static final int MAX_DISC_CACHE = 50 * 1024 * 1024; 
	private static final int MAX_MEMORY_CACHE = 10 * 1024 * 1024;
	
	/**
	 * Set by init and also registered as the loader's default display options, which displayImage
	 * depends on.
	 */
	private static DisplayImageOptions  options;
	
	
	public static void clearCache(){
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiscCache();
	}
	
	public static void init(Context context) {  
		
		options = new DisplayImageOptions.Builder()
				// 設置圖片下載期間顯示的圖片
				.showImageOnLoading(R.drawable.photo_loading)
				// 設置圖片Uri為空或是錯誤的時候顯示的圖片
				.showImageForEmptyUri(R.drawable.photo_loading_fail)
				// 設置圖片加載或解碼過程中發生錯誤顯示的圖片
				.showImageOnFail(R.drawable.photo_loading_fail)
				// 設置圖片的解碼類型
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisc(true).build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.discCacheFileNameGenerator(new Md5FileNameGenerator())
		.tasksProcessingOrder(QueueProcessingType.FIFO)//设置任务处理顺序
		.memoryCacheSize(100000000)
		.memoryCache(new LRULimitedMemoryCache(MAX_MEMORY_CACHE))
		.discCacheSize(MAX_DISC_CACHE)
		.denyCacheImageMultipleSizesInMemory()//不缓存多种尺寸的图片到内存
		.memoryCacheSizePercentage(80)
		.discCacheFileCount(200)
		.threadPriority(4)			
		.defaultDisplayImageOptions(options)
		.build();
		// The loader is a singleton, so this configuration applies to every call in this class.
		ImageLoader.getInstance().init(config);  
		ImageLoader.getInstance().handleSlowNetwork(true);
	}  
	
	private static DisplayImageOptions.Builder getDisPlayImageOptions(Context context, int defaultImageRes) {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.showImageForEmptyUri(defaultImageRes)
				.showImageOnFail(defaultImageRes).showImageOnLoading(defaultImageRes);
	}
	
	
	public static Bitmap loadImageBitmap(String url) {
		return ImageLoader.getInstance().loadImageSync(url);
	}
	
	public static void displayImage(String url, ImageView imageView) {
		// Returns early for a null view, an empty URL, or a URL equal to the tag left by the
		// previous call. This avoids reloading when a reused view is bound to the same image
		// again.
		if (imageView == null || TextUtils.isEmpty(url) || url.equals(imageView.getTag(R.id.image_url))) {
			return;
		}	
		imageView.setTag(R.id.image_url, url);
		ImageLoader.getInstance().displayImage(url, imageView);
	}
	
	public static void displayPhoto(ImageView imageView, String url) {
		displayImageByTag(imageView, url, R.drawable.photo_loading);
	}
	
	
	public static void displayUserIcon(ImageView imageView, String url) {
		displayImageByTag(imageView, url, R.drawable.user_icon);
	}
	
	private static void displayImageByTag(ImageView imageView, String url, int resId) {
		if (imageView == null || TextUtils.isEmpty(url) || url.equals(imageView.getTag(R.id.image_url))) {
			return;
		}
		imageView.setTag(R.id.image_url, url);
		// The builder from getDisPlayImageOptions uses resId for the loading, empty-URI and
		// failure images alike. For example, displayUserIcon shows user_icon in all three states.
		DisplayImageOptions options = getDisPlayImageOptions(imageView.getContext(), resId).cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView,options,null);
	}
	
}
