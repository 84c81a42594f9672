/*
 * Extends ListView with a header row whose visible height follows a downward drag, and a footer
 * that loads more; both report to one IXListViewListener. onTouchEvent resizes the header's
 * content through its layout height. On release it either holds the header at mHeaderHeight and
 * calls onRefresh, or collapses it. The footer loads when tapped, or when a scroll stops with the
 * last row in view, if it is enabled and not already loading. mPullRefreshing and mPullLoading
 * stay set until stopRefresh or stopLoadMore is called, and they block repeat requests until then.
 */
package org.quatetix.views.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalvovo.fitapp.R;

/**
 * ListView with a pull-to-refresh header as its first row (row 0, not clickable) and a
 * "load more" footer. Pulling the header down past its height and letting go refreshes; tapping
 * the footer, or stopping a scroll with the footer in view, loads more.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh(XListView xListView);

        void onLoadMore(XListView xListView);
    }

    /** Finger travel per pixel of header shown. */
    private static final float OFFSET_RADIO = 1.8f;

    /**
     * -1 means no drag is being tracked; up or cancel resets it so the next move measures from its
     * own first position.
     */
    private float mLastY = -1;

    private IXListViewListener mListViewListener;

    private OnScrollListener mScrollListener;

    private View mHeaderContainer;

    private ImageView mHeaderImage;

    private TextView mHeaderHint;

    /**
     * Threshold and resting height: a pull beyond it arms a refresh, and the header is held at it
     * while refreshing.
     */
    private int mHeaderHeight;

    private boolean mEnablePullRefresh = true;

    private boolean mPullRefreshing;

    private View mFooterContent;

    private View mFooterProgress;

    private TextView mFooterHint;

    /**
     * False after construction, so startLoadMore does nothing until setPullLoadEnable(true) is
     * called.
     */
    private boolean mEnablePullLoad;

    private boolean mPullLoading;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        View headerView = inflater.inflate(R.layout.xlistview_header, this, false);
        mHeaderContainer = headerView.findViewById(R.id.xlistview_header_content);
        mHeaderImage = (ImageView) headerView.findViewById(R.id.refresh_progress_img);
        mHeaderHint = (TextView) headerView.findViewById(R.id.refresh_tv);
        // Read from the layout params rather than measured, so the value is available before any
        // layout pass.
        mHeaderHeight = headerView.findViewById(R.id.xlist_loading_layout).getLayoutParams().height;
        // isSelectable false keeps the header row from being clicked or selected.
        addHeaderView(headerView, null, false);

        View footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
        mFooterContent = footerView.findViewById(R.id.xlistview_footer_content);
        mFooterProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
        mFooterHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterContent.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        addFooterView(footerView, null, false);
        setPullLoadEnable(false);

        // Registered on super so the overridden setOnScrollListener cannot replace it; a caller's
        // listener lands in mScrollListener and receives every event forwarded from here.
        super.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the header and footer rows, so count - 1 is the footer: 10
                // data rows give a count of 12 and the footer at position 11.
                if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
                if (mScrollListener != null) {
                    mScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                if (mScrollListener != null) {
                    mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount);
                }
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        mHeaderContainer.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    /** Shows or hides the footer; while hidden nothing loads more. */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Clears a load in progress even if stopLoadMore was never called, so a re-enabled footer
        // can load again.
        mPullLoading = false;
        mFooterContent.setVisibility(enable ? VISIBLE : GONE);
        setFooterLoading(false);
    }

    public void stopRefresh() {
        // Acts only while refreshing, so a stray call leaves a header that is being pulled
        // untouched.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderVisibleHeight(0);
            setHeaderState();
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            setFooterLoading(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                int visibleHeight = getHeaderVisibleHeight();
                // Resizes only with the list at its top, and only when the header already shows or
                // the finger moves down; an upward move while it shows shrinks it.
                if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
                        && (visibleHeight > 0 || deltaY > 0)) {
                    // The header grows at 1/1.8 of the finger travel: a 90 px drag adds 50 px, and
                    // a negative result is clamped to 0 in setHeaderVisibleHeight.
                    setHeaderVisibleHeight((int) (visibleHeight + deltaY / OFFSET_RADIO));
                    setHeaderState();
                    // Keep the header row at the top while it is pulled.
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                // With mHeaderHeight 60, a release at 75 starts a refresh and holds the header at
                // 60, while a release at 40 collapses it in the branch below.
                if (mEnablePullRefresh && !mPullRefreshing
                        && getHeaderVisibleHeight() > mHeaderHeight) {
                    mPullRefreshing = true;
                    setHeaderVisibleHeight(mHeaderHeight);
                    setHeaderState();
                    if (mListViewListener != null) {
                        mListViewListener.onRefresh(this);
                    }
                } else if (!mPullRefreshing && getHeaderVisibleHeight() > 0) {
                    setHeaderVisibleHeight(0);
                    setHeaderState();
                }
                break;
            default:
                break;
        }
        // The event still reaches ListView, so scrolling and clicks go on normally while the
        // header is being pulled.
        return super.onTouchEvent(ev);
    }

    private int getHeaderVisibleHeight() {
        return mHeaderContainer.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        // Clamped at 0, because negative layout heights are the special match-parent and
        // wrap-content constants rather than sizes.
        lp.height = Math.max(0, height);
        mHeaderContainer.setLayoutParams(lp);
    }

    /** Hint and image for refreshing, ready to refresh on release, or pulling. */
    private void setHeaderState() {
        // While refreshing the image spins endlessly about its centre, once every 0.8 s; the
        // rotation is reset first so the spin starts upright.
        if (mPullRefreshing) {
            mHeaderHint.setText(R.string.xlistview_header_hint_loading);
            mHeaderImage.setRotation(0);
            RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(800);
            rotate.setRepeatCount(Animation.INFINITE);
            rotate.setInterpolator(new LinearInterpolator());
            mHeaderImage.startAnimation(rotate);
        } else {
            // Otherwise the arrow flips 180 degrees once the pull passes the threshold, which is
            // the same test onTouchEvent uses on release.
            boolean ready = getHeaderVisibleHeight() > mHeaderHeight;
            mHeaderImage.clearAnimation();
            mHeaderImage.setRotation(ready ? 180 : 0);
            mHeaderHint.setText(ready ? R.string.xlistview_header_hint_ready
                    : R.string.xlistview_header_hint_normal);
        }
    }

    private void startLoadMore() {
        // Guards both triggers, a footer tap and an idle scroll, against loading while disabled or
        // already loading.
        if (!mEnablePullLoad || mPullLoading) {
            return;
        }
        mPullLoading = true;
        setFooterLoading(true);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore(this);
        }
    }

    private void setFooterLoading(boolean loading) {
        mFooterProgress.setVisibility(loading ? VISIBLE : GONE);
        mFooterHint.setText(loading ? R.string.xlistview_header_hint_loading
                : R.string.xlistview_footer_hint_normal);
    }
}
