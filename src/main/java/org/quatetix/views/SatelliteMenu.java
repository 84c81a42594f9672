package org.quatetix.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.zalvovo.fitapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A main button in the bottom-left corner. A tap on it fans the item buttons out on a quarter
 * circle (from straight up to the right) or folds them back. A tap on an item folds the menu and
 * reports the item's id.
 */
public class SatelliteMenu extends FrameLayout {

    /** Told the id of the tapped item. */
    public interface SateliteClickedListener {
        void eventOccured(int id);
    }

    /** Told about every tap on the main button, whether it opens or closes the menu. */
    public interface OpenMenuClickListener {
        void hideHome();
    }

    private static final int DURATION = 300;

    private static final float TOTAL_SPACING_DEGREE = 90f;

    private static final float DISTANCE_DP = 150f;

    private static final float MAIN_SIZE_DP = 48f;

    private final List<View> mItemViews = new ArrayList<View>();

    private ImageView mMainButton;

    private float mDistance;

    private boolean mOpen;

    private SateliteClickedListener mItemClickedListener;

    private OpenMenuClickListener mOpenMenuClickListener;

    /** Gives the unit offset {x, y} of the item at index: 0 straight up, the last one to the right. */
    private IDegreeProvider mDegreeProvider = new IDegreeProvider() {

        @Override
        public float[] getDegrees(int totalCount, float index) {
            float degree = totalCount > 1 ? TOTAL_SPACING_DEGREE * index / (totalCount - 1)
                    : TOTAL_SPACING_DEGREE / 2;
            double radians = Math.toRadians(degree);
            return new float[] {
                    (float) Math.sin(radians), (float) -Math.cos(radians)
            };
        }
    };

    public SatelliteMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.sat_main, this, true);
        mMainButton = (ImageView) findViewById(R.id.sat_main);
        mMainButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setOpen(!mOpen);
                if (mOpenMenuClickListener != null) {
                    mOpenMenuClickListener.hideHome();
                }
            }
        });
        float density = getResources().getDisplayMetrics().density;
        mDistance = DISTANCE_DP * density;
        // Room for the opened items, which are only moved, not laid out, away from the corner.
        int minSize = (int) (mDistance + MAIN_SIZE_DP * density);
        setMinimumWidth(minSize);
        setMinimumHeight(minSize);
    }

    public void addItems(List<SatelliteMenuItem> items) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final SatelliteMenuItem item : items) {
            ImageView view = (ImageView) inflater.inflate(R.layout.sat_item_cr, this, false);
            view.setImageResource(item.getImgResourceId());
            view.setVisibility(mOpen ? VISIBLE : INVISIBLE);
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    closeItems();
                    if (mItemClickedListener != null) {
                        mItemClickedListener.eventOccured(item.getId());
                    }
                }
            });
            // Items go below the main button.
            addView(view, indexOfChild(mMainButton));
            mItemViews.add(view);
        }
        int count = mItemViews.size();
        for (int i = 0; i < count; i++) {
            float[] offset = mDegreeProvider.getDegrees(count, i);
            View view = mItemViews.get(i);
            view.setTranslationX(offset[0] * mDistance);
            view.setTranslationY(offset[1] * mDistance);
        }
    }

    public void setOnItemClickedListener(SateliteClickedListener listener) {
        mItemClickedListener = listener;
    }

    public void setOpenMenuClickListener(OpenMenuClickListener listener) {
        mOpenMenuClickListener = listener;
    }

    /** Folds the items back if they are out. */
    public void closeItems() {
        if (mOpen) {
            setOpen(false);
        }
    }

    private void setOpen(boolean open) {
        mOpen = open;
        mMainButton.animate().rotation(open ? 45f : 0f).setDuration(DURATION);
        for (View view : mItemViews) {
            // The item sits at its place at once; the animation only draws it flying there or
            // back (an invisible view is still drawn while it animates).
            Animation animation;
            if (open) {
                animation = new TranslateAnimation(-view.getTranslationX(), 0,
                        -view.getTranslationY(), 0);
                animation.setInterpolator(new OvershootInterpolator());
            } else {
                animation = new TranslateAnimation(0, -view.getTranslationX(), 0,
                        -view.getTranslationY());
                animation.setInterpolator(new AnticipateInterpolator());
            }
            animation.setDuration(DURATION);
            view.setVisibility(open ? VISIBLE : INVISIBLE);
            view.startAnimation(animation);
        }
    }
}
