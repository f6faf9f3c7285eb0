/*
 * An ImageSpan that sets line metrics from the drawable's height and draws the drawable vertically
 * centered between the line's top and bottom.
 */
package com.brasavel.capsule.ui.chat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class VerticalImageSpan extends ImageSpan {

    public VerticalImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fontMetricsInt) {
        Drawable drawable = getDrawable();
        Rect rect = drawable.getBounds();
        if (fontMetricsInt != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            // Font height 40 and drawable height 60 give ascent -40 and descent 20, so the line
            // gets the drawable's full height, with its middle raised a quarter of the font height
            // above the baseline.
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            int centerY = fontHeight / 2;
            int halfDrHeight = drHeight / 2;
            int of = centerY / 2;
            int top = halfDrHeight - of;
            int ascent = -(halfDrHeight + of);
            int descent = top;

            fontMetricsInt.ascent = ascent;
            fontMetricsInt.top = ascent;

            fontMetricsInt.bottom = descent;
            fontMetricsInt.descent = descent;

        }
        // The width taken up is the right edge of the drawable bounds.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // A line from top 0 to bottom 80 with a drawable 60 tall gives transY 10.
        int transY = ((bottom - top) - b.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }
}
