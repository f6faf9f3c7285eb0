/*
 * Draws a white rounded panel behind its children, with a triangular tip pointing down from the
 * middle of its bottom edge, and tells children that implement the callback where that tip is. The
 * constructor sizes the tip and corners from the screen density and adds the tip height to the
 * bottom padding, so children stay inside the panel body. onSizeChanged rebuilds the shared path
 * and notifies the children, and onDraw fills that path before the children are drawn.
 */
package com.brasavel.widget.popupmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The frame of a pop-up menu: a rounded white bubble with a bulge (a small arrow) in the middle of
 * its bottom edge, pointing at what the menu belongs to. Its children sit inside the bubble; each
 * child that is an {@link OnBulgeChangeCallback} is told where the bulge is whenever it moves.
 */
public class PopLayout extends FrameLayout {

    /**
     * Told the bulge's position, its tip in this layout's coordinates.
     */
    public interface OnBulgeChangeCallback {
        /**
         * xBulge is always half the width and yBulge the full height, as computed in
         * onSizeChanged.
         */
        void onBulgeChanged(int xBulge, int yBulge);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final int mBulgeSize;
    private final int mRadius;

    public PopLayout(Context context) {
        this(context, null);
    }

    public PopLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PopLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2 the tip is 16 px high and 32 px wide at its base, and the corners have a 12
        // px radius.
        mBulgeSize = Math.round(8 * density);
        mRadius = Math.round(6 * density);
        mPaint.setColor(0xFFFFFFFF);
        // FrameLayout skips onDraw unless this flag is cleared; without it the panel path would
        // never be painted.
        setWillNotDraw(false);
        // Reserving the tip height below the children keeps them out of the triangle area.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + mBulgeSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int xBulge = w / 2;
        int bodyBottom = h - mBulgeSize;
        // Without the reset, every size change would add another shape to the same path.
        mPath.reset();
        mPath.addRoundRect(new RectF(0, 0, w, bodyBottom), mRadius, mRadius, Path.Direction.CW);
        // Example: at width 200 and height 100 with a 16 px tip, the body ends at y 84, the base
        // runs from x 84 to 116 and the tip is at (100, 100).
        mPath.moveTo(xBulge - mBulgeSize, bodyBottom);
        mPath.lineTo(xBulge, h);
        mPath.lineTo(xBulge + mBulgeSize, bodyBottom);
        mPath.close();
        // Children hear the position only when the size changes, so a child added later learns it
        // at the next size change.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof OnBulgeChangeCallback) {
                ((OnBulgeChangeCallback) child).onBulgeChanged(xBulge, h);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is filled before super draws the children, so the children appear on top of the
        // panel.
        canvas.drawPath(mPath, mPaint);
        super.onDraw(canvas);
    }
}
