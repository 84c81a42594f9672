/*
 * Draws progress from 0 to 100 as a thicker reached line, then the percentage text, then a thinner
 * unreached line up to the right edge. Progress only changes through incrementProgressBy, which
 * caps it, redraws and notifies the listener. Sizes are fixed once from the display density, and
 * onMeasure asks for just enough height to fit the text or the thicker line.
 */
package org.quatetix.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar out of 100 with the percentage written at the end of the reached part.
 */
public class NumberProgressBar extends View {

    private static final int MAX = 100;

    private static final int REACHED_COLOR = Color.rgb(66, 145, 241);

    private static final int UNREACHED_COLOR = Color.rgb(204, 204, 204);

    private int mProgress;

    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mReachedHeight;

    private float mUnreachedHeight;

    private float mTextOffset;

    private OnProgressBarListener mListener;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Line heights and gaps are in dp and the text size is in sp, so they follow the display
        // density and the user's font scale.
        float density = getResources().getDisplayMetrics().density;
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        mReachedHeight = 1.5f * density;
        mUnreachedHeight = 1f * density;
        mTextOffset = 3f * density;
        mReachedPaint.setColor(REACHED_COLOR);
        mUnreachedPaint.setColor(UNREACHED_COLOR);
        mTextPaint.setColor(REACHED_COLOR);
        mTextPaint.setTextSize(10f * scaledDensity);
    }

    public void setOnProgressBarListener(OnProgressBarListener listener) {
        mListener = listener;
    }

    /** Adds to the progress, stopping at 100, and reports the new value. */
    public void incrementProgressBy(int by) {
        // Capping keeps the label at 100% or below; the listener is still called when the cap
        // leaves the value unchanged.
        mProgress = Math.min(MAX, mProgress + by);
        invalidate();
        if (mListener != null) {
            mListener.onProgressChange(mProgress, MAX);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ascent is negative, so descent minus ascent is the full height of the label.
        int textHeight = (int) (mTextPaint.descent() - mTextPaint.ascent());
        int height = getPaddingTop() + getPaddingBottom()
                + Math.max(textHeight, (int) Math.max(mReachedHeight, mUnreachedHeight));
        // Width follows the parent's spec, while height wraps the content unless the parent fixes
        // it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = mProgress + "%";
        float textWidth = mTextPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;

        // The reached line ends one gap before the proportional point; with 200 px of width at
        // 50%, the text starts at 100 and the line ends at 100 minus the gap.
        float reachedEnd = left + (right - left) * mProgress / MAX - mTextOffset;
        // At 0 the text starts at the left edge, with no reached line before it.
        float textStart = mProgress == 0 ? left : reachedEnd + mTextOffset;
        // Near 100% the text would overflow, so it is pinned to the right edge and the reached
        // line is shortened to keep the gap.
        if (textStart + textWidth > right) {
            textStart = right - textWidth;
            reachedEnd = textStart - mTextOffset;
        }
        // Skips the reached line when its length would be zero or negative.
        if (mProgress > 0 && reachedEnd > left) {
            canvas.drawRect(left, centerY - mReachedHeight / 2, reachedEnd,
                    centerY + mReachedHeight / 2, mReachedPaint);
        }
        // Shifting the baseline by half of ascent plus descent centres the text vertically on the
        // lines.
        float textY = centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(text, textStart, textY, mTextPaint);
        float unreachedStart = textStart + textWidth + mTextOffset;
        // When the text is pinned at the right edge, no unreached part is drawn.
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - mUnreachedHeight / 2, right,
                    centerY + mUnreachedHeight / 2, mUnreachedPaint);
        }
    }
}
