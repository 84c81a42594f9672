/*
 * Extends ExpandableListView with two requests to an IXExpandListViewListener. onLoadMore comes
 * from a tap on the footer or from onScroll once the last row is in view. onRefresh comes when a
 * touch that began at the top, or reached it while moving, is released more than
 * mPullRefreshDistance pixels below that point. mPullLoading and mPullRefreshing block repeated
 * requests until the caller calls stopLoadMore or stopRefresh. Each request also needs its enable
 * flag and a listener. The list registers itself as its own scroll listener.
 */
package org.quatetix.library.views.list.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zalvovo.fitapp.R;

/**
 * An ExpandableListView that asks its listener for more rows through a "load more" footer (tapped,
 * or scrolled into view) and for a refresh when the list is pulled down past its top.
 */
public class XExpandListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /** How far (in dp) the list must be pulled down past its top to start a refresh. */
    private static final int PULL_REFRESH_DISTANCE_DP = 60;

    private IXExpandListViewListener mListener;

    private boolean mEnablePullRefresh;
    private boolean mEnablePullLoad;
    private boolean mPullRefreshing;
    private boolean mPullLoading;

    private final TextView mFooterText;
    private final int mPullRefreshDistance;
    /**
     * Raw screen Y where a pull from the top began, or -1 while no pull is tracked; getRawY is
     * used, so the value does not depend on the list's own position.
     */
    private float mDownY = -1;

    public XExpandListView(Context context) {
        this(context, null);
    }

    public XExpandListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.expandableListViewStyle);
    }

    public XExpandListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        // 60 dp rounded to the nearest pixel: at density 1.5 this is 90.5, truncated to 90 px.
        mPullRefreshDistance = (int) (PULL_REFRESH_DISTANCE_DP * density + 0.5f);

        LinearLayout footer = new LinearLayout(context);
        mFooterText = new TextView(context);
        mFooterText.setGravity(Gravity.CENTER);
        int padding = (int) (12 * density + 0.5f);
        mFooterText.setPadding(padding, padding, padding, padding);
        mFooterText.setText(R.string.common_load_more);
        mFooterText.setVisibility(View.GONE);
        mFooterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(mFooterText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The wrapper stays in the list at all times; hiding only its TextView collapses it to
        // zero height instead of removing the footer.
        addFooterView(footer, null, false);
        // Goes through super so this class's onScroll receives the events that drive the automatic
        // load more.
        super.setOnScrollListener(this);
    }

    public void setXListViewListener(IXExpandListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
    }

    /**
     * Shows or hides the "load more" footer.
     */
    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        // Disabling also clears a running load and resets the footer text, so enabling again
        // starts from the idle state.
        if (!enable) {
            mPullLoading = false;
            mFooterText.setText(R.string.common_load_more);
        }
        mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Ends a refresh so the next pull can start another.
     */
    public void stopRefresh() {
        mPullRefreshing = false;
    }

    /**
     * Ends a load so the footer can ask for more again.
     */
    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            mFooterText.setText(R.string.common_load_more);
        }
    }

    private void startLoadMore() {
        if (!mEnablePullLoad || mPullLoading || mListener == null) {
            return;
        }
        mPullLoading = true;
        mFooterText.setText(R.string.xlistview_header_hint_loading);
        mListener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down below the top is not tracked; a later move that reaches the top starts
                // tracking from there.
                mDownY = isAtTop() ? ev.getRawY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownY < 0 && isAtTop()) {
                    mDownY = ev.getRawY();
                }
                break;
            case MotionEvent.ACTION_UP:
                // With a 90 px threshold, a down at raw Y 300 and an up at 400 qualifies (100 >
                // 90), provided the list is still at the top, refresh is enabled, none is running
                // and a listener is set.
                if (mDownY >= 0 && ev.getRawY() - mDownY > mPullRefreshDistance && isAtTop()
                        && mEnablePullRefresh && !mPullRefreshing && mListener != null) {
                    mPullRefreshing = true;
                    mListener.onRefresh();
                }
                // Cleared on every release, so each pull needs a new gesture.
                mDownY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                break;
        }
        // The event always reaches ExpandableListView, so normal scrolling and clicks keep
        // working.
        return super.onTouchEvent(ev);
    }

    private boolean isAtTop() {
        // At the top means the first position is visible and its view is not scrolled above the
        // top padding; an empty list counts as at the top.
        return getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads more once the last data row is on screen.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Counts data rows only, so a visible footer in an empty list does not trigger a load.
        int dataCount = totalItemCount - getHeaderViewsCount() - getFooterViewsCount();
        // With 2 rows, no headers and one footer, total is 3, and first 0 plus 3 visible meets it;
        // startLoadMore's guards stop repeated scroll callbacks from calling onLoadMore again
        // before stopLoadMore.
        if (dataCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            startLoadMore();
        }
    }

    public interface IXExpandListViewListener {

        void onRefresh();

        void onLoadMore();
    }
}
