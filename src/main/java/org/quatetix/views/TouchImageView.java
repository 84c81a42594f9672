package org.quatetix.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows its image through a matrix that the user moves with one or more fingers and scales with
 * two. A new image is first fitted centre-cropped into the view, unless setMatrix gives the
 * matrix. A single tap is reported with its position in the view.
 */
public class TouchImageView extends ImageView {

    public interface OnTapListener {
        void onTap(View view, float x, float y);
    }

    private final Matrix mMatrix = new Matrix();

    /** Set for a new image until it is fitted or setMatrix places it. */
    private boolean mFitPending;

    private float mLastFocusX;

    private float mLastFocusY;

    private GestureDetector mGestureDetector;

    private ScaleGestureDetector mScaleDetector;

    private OnTapListener mOnTapListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (mOnTapListener != null) {
                            mOnTapListener.onTap(TouchImageView.this, e.getX(), e.getY());
                        }
                        return true;
                    }
                });
        mGestureDetector.setIsLongpressEnabled(false);
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        mMatrix.postScale(factor, factor, detector.getFocusX(),
                                detector.getFocusY());
                        setImageMatrix(mMatrix);
                        return true;
                    }
                });
    }

    public void setOnTapListener(OnTapListener listener) {
        mOnTapListener = listener;
    }

    /** Places the image with this matrix (copied); touches then move it from there. */
    public void setMatrix(Matrix matrix) {
        mMatrix.set(matrix);
        mFitPending = false;
        setImageMatrix(mMatrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mFitPending = true;
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        mFitPending = true;
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales a new image to cover the view and centres it, once the view has a size. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Also runs from the super constructor (android:src), before mMatrix exists; the view
        // has no size then.
        if (!mFitPending || drawable == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        mMatrix.reset();
        if (dw > 0 && dh > 0) {
            float scale = Math.max((float) getWidth() / dw, (float) getHeight() / dh);
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate((getWidth() - dw * scale) / 2, (getHeight() - dh * scale) / 2);
        }
        mFitPending = false;
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);

        // The image follows the centre of the fingers still down.
        int action = event.getActionMasked();
        int skipIndex = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0;
        float sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skipIndex) {
                sumX += event.getX(i);
                sumY += event.getY(i);
                count++;
            }
        }
        float focusX = sumX / count;
        float focusY = sumY / count;
        if (action == MotionEvent.ACTION_MOVE) {
            mMatrix.postTranslate(focusX - mLastFocusX, focusY - mLastFocusY);
            setImageMatrix(mMatrix);
        }
        mLastFocusX = focusX;
        mLastFocusY = focusY;
        return true;
    }

    /**
     * Draws what the view shows into a new width x height bitmap (the view's area scaled to that
     * size), or returns null when the view has no image.
     */
    public Bitmap creatNewPhoto(int width, int height) {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) width / getWidth(), (float) height / getHeight());
        canvas.concat(mMatrix);
        drawable.draw(canvas);
        return bitmap;
    }
}
