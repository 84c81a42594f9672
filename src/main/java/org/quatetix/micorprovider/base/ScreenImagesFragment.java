/*
 * Full-screen image pager opened with a list of image URLs and a start position. startFragment
 * packs the URLs, position and indicator flag into arguments and opens the fragment under its
 * class name. initViews then builds one ImageView per URL, each showing a default drawable and
 * closing the fragment on tap. A ViewPager with ImagesAdapter shows them, loading each URL through
 * ImageLoader as its page is instantiated, while a page listener keeps either the dot indicator or
 * the "n / total" text in step with the current page.
 */
package org.quatetix.micorprovider.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;
import org.quatetix.library.views.banner.GalleryIndicator;
import org.quatetix.micorprovider.R;

public class ScreenImagesFragment extends BaseFragment {
	static final String IMAGE_KEY_URLS = "IMAGE_KEY_URLS";
	static final String IMAGE_KEY_POSITION = "IMAGE_KEY_POSITION";
	static final String IMAGE_KEY_GALLERY_INDICATOR = "IMAGE_KEY_GALLERY_INDICATOR";

	public static void startFragment(BaseFragment baseFragment, int containerViewId, String[] urls,
			int pos,
			boolean isShowGalleryIndicator) {
		// A null or empty URL array opens nothing.
		if (urls != null && urls.length > 0) {

			Bundle args = new Bundle();
			args.putStringArray(IMAGE_KEY_URLS, urls);
			args.putInt(IMAGE_KEY_POSITION, pos);
			args.putBoolean(IMAGE_KEY_GALLERY_INDICATOR, isShowGalleryIndicator);
			// The class name serves as both tag and back-stack name, matching the name passed to
			// finishFragment when an image is tapped.
			baseFragment.startFragment(new ScreenImagesFragment(),
					containerViewId,
					args,
					ScreenImagesFragment.class.getName(),
					ScreenImagesFragment.class.getName(),
					true, true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = getActivity();
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.common_fullscreen_images_layout, null);
		initViews(contentView);
		return contentView;
	}

	private void initViews(View contentView) {
		Bundle arguments = getArguments();
		final String[] urls = arguments.getStringArray(IMAGE_KEY_URLS);
		if (urls != null) {
			int pos = arguments.getInt(IMAGE_KEY_POSITION);
			ViewPager viewPager = (ViewPager) contentView.findViewById(R.id.pager_images);
			List<View> mListViews = new ArrayList<View>();
			for (String url : urls) {
				ImageView imageView = new ImageView(getActivity());
				// The URL is kept in the view's tag so the adapter can read it back when the page
				// is instantiated.
				imageView.setTag(url);
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageResource(R.drawable.common_image_default);
				imageView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finishFragment(ScreenImagesFragment.class.getName());
					}
				});
				mListViews.add(imageView);
			}
			final TextView txtIndicator = (TextView) contentView.findViewById(R.id.txt_indicator);
			final GalleryIndicator galleryIndicator = (GalleryIndicator) contentView
					.findViewById(R.id.gallery_indicator);
			galleryIndicator.setCount(urls.length);
			galleryIndicator.setSeletion(pos);
			// The text is one-based: position 0 of 3 images reads "1 / 3".
			txtIndicator.setText(pos + 1 + " / " + urls.length);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageSelected(int index) {
					galleryIndicator.setSeletion(index);
					txtIndicator.setText(index + 1 + " / " + urls.length);
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			});
			viewPager.setAdapter(new ImagesAdapter(mListViews));
			viewPager.setCurrentItem(pos);

			boolean isShowGalleryIndicator = arguments.getBoolean(IMAGE_KEY_GALLERY_INDICATOR);
			// Only one of the two indicators is shown: the dots when the flag is true, otherwise
			// the text.
			galleryIndicator.setVisibility(isShowGalleryIndicator ? View.VISIBLE : View.GONE);
			txtIndicator.setVisibility(isShowGalleryIndicator ? View.GONE : View.VISIBLE);
		}
	}

	/** 图片分页适配器 **/
	private static class ImagesAdapter extends PagerAdapter {

		public List<View> mListViews;

		public ImagesAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			// Pages are the prebuilt views in mListViews, so the returned object is the view
			// itself, which isViewFromObject checks by identity.
			ImageView img = (ImageView) mListViews.get(arg1);
			((ViewPager) arg0).addView(img, 0);
			String url = (String) img.getTag();
			ImageLoader.getInstance().displayImage(url, img);
			return mListViews.get(arg1);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
