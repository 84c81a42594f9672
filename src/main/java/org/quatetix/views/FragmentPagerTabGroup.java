package org.quatetix.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalvovo.fitapp.R;

import java.util.ArrayList;
import java.util.List;

import org.quatetix.micorprovider.base.TabFragment;

/**
 * A tab strip (layout user_about_tag_text) over a ViewPager whose pages are fragments held by a
 * host fragment. Tab i is labelled by the strip's i-th child; tapping it shows page i. Every page
 * that is a TabFragment is told about each tab switch.
 */
public class FragmentPagerTabGroup extends LinearLayout {

    private static final int SELECTED_COLOR = Color.rgb(66, 145, 241);

    private static final int NORMAL_COLOR = Color.rgb(102, 102, 102);

    private final List<Class<? extends Fragment>> mTabClasses = new ArrayList<Class<? extends Fragment>>();

    private final List<Bundle> mTabArgs = new ArrayList<Bundle>();

    /** The page fragments made or found so far, by position. */
    private final SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

    private LinearLayout mTabStrip;

    private ViewPager mPager;

    private FragmentPagerAdapter mAdapter;

    private boolean mSmoothScroll;

    public FragmentPagerTabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTabStrip = (LinearLayout) LayoutInflater.from(context).inflate(
                R.layout.user_about_tag_text, this, false);
        addView(mTabStrip);
        mPager = new ViewPager(context);
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                selectTab(position);
                for (int i = 0; i < mFragments.size(); i++) {
                    Fragment fragment = mFragments.valueAt(i);
                    if (fragment instanceof TabFragment) {
                        ((TabFragment) fragment).onTabChanged(position);
                    }
                }
            }
        });
    }

    /**
     * @param host the fragment whose child fragment manager holds the pages
     * @param pagerId the pager's view id; the pages are added to it, so it must be unique in the
     *            host's view
     * @param smoothScroll whether a tab switch scrolls to the page or jumps to it
     */
    public void setupInFragment(Fragment host, int pagerId, boolean smoothScroll) {
        mPager.setId(pagerId);
        mSmoothScroll = smoothScroll;
        mAdapter = new FragmentPagerAdapter(host.getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return Fragment.instantiate(getContext(), mTabClasses.get(position).getName(),
                        mTabArgs.get(position));
            }

            @Override
            public int getCount() {
                return mTabClasses.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                mFragments.put(position, fragment);
                return fragment;
            }
        };
        mPager.setAdapter(mAdapter);
    }

    /** Adds a page made from fragmentClass with args as its arguments. */
    public void addTab(Class<? extends Fragment> fragmentClass, Bundle args) {
        final int index = mTabClasses.size();
        mTabClasses.add(fragmentClass);
        mTabArgs.add(args);
        View tab = mTabStrip.getChildAt(index);
        if (tab != null) {
            tab.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    setCurrentTab(index);
                }
            });
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setPagerOffscreenPageLimit(int limit) {
        mPager.setOffscreenPageLimit(limit);
    }

    public void setCurrentTab(int index) {
        mPager.setCurrentItem(index, mSmoothScroll);
        selectTab(index);
    }

    private void selectTab(int index) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            tab.setSelected(i == index);
            if (tab instanceof TextView) {
                ((TextView) tab).setTextColor(i == index ? SELECTED_COLOR : NORMAL_COLOR);
            }
        }
    }
}
