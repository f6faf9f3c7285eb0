/*
 * Clips the normal ImageView drawing to the largest circle inside the padding, then strokes a ring
 * just inside that circle. The ring's width starts at 2 dp and its colour at 0, so no ring is
 * drawn until a colour with nonzero alpha is set. Center-crop scaling makes the picture fill the
 * whole circle.
 */
package com.brasavel.widget.imageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to a circle, with a ring round it in the border colour
 * (none while the colour is fully transparent or the width is 0).
 */
public class CircleImageView extends ImageView {

    private final Path mClipPath = new Path();
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBorderWidth;
    private int mBorderColor;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBorderWidth = Math.round(2 * context.getResources().getDisplayMetrics().density);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** border width in pixels */
    public void setBorderWidth(int borderWidth) {
        mBorderWidth = borderWidth;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        mBorderColor = borderColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Example: a 100 x 80 view with no padding gives radius 40, centred at (50, 40).
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // save and restore limit the clip to the picture, so the ring below is not cut.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
        // The top byte of the colour is its alpha; 0 there means fully transparent.
        if (mBorderWidth > 0 && (mBorderColor >>> 24) != 0) {
            mBorderPaint.setColor(mBorderColor);
            mBorderPaint.setStrokeWidth(mBorderWidth);
            // The stroke is centred on its path, so pulling the radius in by half the width keeps
            // the ring inside the circle: width 4 with radius 40 covers 36 to 40.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
