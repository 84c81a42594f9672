/*
 * Draws the view's drawable as a disc filled by a bitmap shader rather than by clipping, and
 * strokes an optional ring around it. The constructor reads the ring's width, colour and overlay
 * flag once, while onDraw recomputes the centre, radii and shader scale from the current size and
 * padding on every draw. Drawables that are not BitmapDrawables are rendered once into an
 * offscreen bitmap that is cached until a different drawable is set.
 */
package org.quatetix.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.zalvovo.fitapp.R;

/**
 * Draws its image centre-cropped into a circle, with an optional ring around it (attributes
 * border_width, border_color, and border_overlay to draw the ring over the image's edge instead
 * of outside it).
 */
public class CircleImageView extends ImageView {

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Matrix mShaderMatrix = new Matrix();

    private int mBorderWidth;

    private boolean mBorderOverlay;

    /** A drawable that is no BitmapDrawable, and its pixels. */
    private Drawable mConvertedDrawable;

    private Bitmap mConvertedBitmap;

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
        mBorderOverlay = a.getBoolean(R.styleable.CircleImageView_border_overlay, false);
        a.recycle();
        // STROKE paints only the ring's outline, so the image disc stays visible inside it.
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getBitmap(getDrawable());
        if (bitmap == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float outerRadius = Math.min(width, height) / 2f;
        // Without overlay the image shrinks by the ring width so the ring sits outside it; a 100
        // px square with a 4 px ring gives an outer radius of 50 and an image radius of 46.
        float radius = mBorderOverlay ? outerRadius : outerRadius - mBorderWidth;

        // The larger scale makes the shorter side span the diameter, so the disc is covered and
        // the longer side is cropped; a 200x100 bitmap with radius 46 gets max(0.46, 0.92) = 0.92.
        float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
        mShaderMatrix.setScale(scale, scale);
        // Centres the scaled bitmap on the circle, so equal amounts are cropped from both ends of
        // the longer side.
        mShaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2,
                cy - bitmap.getHeight() * scale / 2);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        shader.setLocalMatrix(mShaderMatrix);
        mBitmapPaint.setShader(shader);
        canvas.drawCircle(cx, cy, radius, mBitmapPaint);

        if (mBorderWidth > 0) {
            // A stroke is centred on its path, so this radius puts the whole ring between
            // outerRadius minus the width and outerRadius.
            canvas.drawCircle(cx, cy, outerRadius - mBorderWidth / 2f, mBorderPaint);
        }
    }

    private Bitmap getBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Re-renders only when a different drawable is set; a drawable that changes its own
        // content keeps showing the cached pixels.
        if (drawable != mConvertedDrawable) {
            // Drawables without an intrinsic size, such as plain colours, take the view's size;
            // before layout that is 0, and nothing is drawn.
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight()
                    : getHeight();
            if (width <= 0 || height <= 0) {
                return null;
            }
            mConvertedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mConvertedBitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            mConvertedDrawable = drawable;
        }
        return mConvertedBitmap;
    }
}
