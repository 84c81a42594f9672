/*
 * Draws a horizontal row of mCount filled circles centred in the padded area, painting the one at
 * index mSelection in the selected colour and the rest in the normal colour. onMeasure and onDraw
 * both take the row's width from contentWidth, so the measured size and the drawn row agree.
 * setCount asks for a new layout because that width changes, while setSeletion only redraws.
 */
package org.quatetix.library.views.banner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.zalvovo.fitapp.R;

/**
 * A row of page dots with the selected one drawn in another colour. XML attributes (styleable
 * GalleryIndicator): count, space, point_radius (or point_size as diameter), point_seleted_color,
 * point_normal_color.
 */
public class GalleryIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mCount;
    private int mSelection;
    private float mRadius;
    private float mSpace;
    private int mSelectedColor;
    private int mNormalColor;

    public GalleryIndicator(Context context) {
        this(context, null);
    }

    public GalleryIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GalleryIndicator, defStyle, 0);
        mCount = a.getInt(R.styleable.GalleryIndicator_count, 0);
        mSpace = a.getDimension(R.styleable.GalleryIndicator_space, 8 * density);
        // point_size is read only as the fallback for point_radius, halved: with neither attribute
        // set, on a density-2 screen size is 12 px and the radius 6 px.
        float size = a.getDimension(R.styleable.GalleryIndicator_point_size, 6 * density);
        mRadius = a.getDimension(R.styleable.GalleryIndicator_point_radius, size / 2);
        mSelectedColor = a.getColor(R.styleable.GalleryIndicator_point_seleted_color, Color.WHITE);
        mNormalColor = a.getColor(R.styleable.GalleryIndicator_point_normal_color, 0x80FFFFFF);
        a.recycle();
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setCount(int count) {
        mCount = count;
        requestLayout();
        invalidate();
    }

    public void setSeletion(int position) {
        mSelection = position;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wrap-content size: three dots of radius 6 with space 16 give 3*12 + 2*16 = 68 px plus
        // padding, and resolveSize lets an exact or at-most spec cap or replace it.
        int width = (int) Math.ceil(contentWidth()) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCount <= 0) {
            return;
        }
        int innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int innerHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // x starts at the centre of the first dot, shifted so the row sits centred in the inner
        // area: inner width 100 and content 68 leave a margin of 16, so the first centre is
        // paddingLeft + 16 + radius.
        float x = getPaddingLeft() + (innerWidth - contentWidth()) / 2 + mRadius;
        float y = getPaddingTop() + innerHeight / 2f;
        for (int i = 0; i < mCount; i++) {
            // A selection outside 0..mCount-1 leaves every dot in the normal colour.
            mPaint.setColor(i == mSelection ? mSelectedColor : mNormalColor);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mSpace;
        }
    }

    private float contentWidth() {
        return mCount <= 0 ? 0 : mCount * 2 * mRadius + (mCount - 1) * mSpace;
    }
}
