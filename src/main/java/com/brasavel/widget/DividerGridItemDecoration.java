/*
 * Gives each grid cell a thin gap on some sides through getItemOffsets, then paints those gaps in
 * onDraw. Inner dividers are carried on every cell's right and bottom sides, except on the last
 * column and the last row. The edge flags add left and right gaps on the outer columns and top and
 * bottom gaps on the outer rows. onDraw asks getItemOffsets again for each visible child, so the
 * painted lines always match the space reserved.
 */
package com.brasavel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Thin lines between the cells of a grid RecyclerView. drawHorizontalEdges adds lines above the
 * first row and below the last, drawVerticalEdges left of the first column and right of the last.
 */
public class DividerGridItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mSize;
    private final boolean mHorizontalEdges;
    private final boolean mVerticalEdges;

    public DividerGridItemDecoration(Context context, boolean drawHorizontalEdges, boolean drawVerticalEdges) {
        mPaint.setColor(0xFFE0E0E0);
        // One density-independent pixel, rounded and never below 1: density 0.75 gives 1, and
        // 2.625 gives 3.
        mSize = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        mHorizontalEdges = drawHorizontalEdges;
        mVerticalEdges = drawVerticalEdges;
    }

    private int getSpanCount(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        // Any other layout manager counts as a single column, so every item is its own row.
        return manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int spanCount = getSpanCount(parent);
        int count = state.getItemCount();
        int column = position % spanCount;
        boolean firstRow = position < spanCount;
        // Compares the item's row with the last item's row. With 3 columns and 7 items, item 6
        // sits alone on row 2, and items 3 to 5 on row 1 are not last.
        boolean lastRow = position / spanCount == (count - 1) / spanCount;
        // Example with 3 columns, 7 items and both flags off: item 4 gets (0, 0, size, size), item
        // 5 gets (0, 0, 0, size) and item 6 gets (0, 0, size, 0).
        outRect.set(column == 0 && mVerticalEdges ? mSize : 0,
                firstRow && mHorizontalEdges ? mSize : 0,
                column < spanCount - 1 || mVerticalEdges ? mSize : 0,
                !lastRow || mHorizontalEdges ? mSize : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Rect offsets = new Rect();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            getItemOffsets(offsets, child, parent, state);
            int left = child.getLeft();
            int top = child.getTop();
            int right = child.getRight();
            int bottom = child.getBottom();
            // Paints the left, top, right and bottom bands in turn, each spanning the offsets; a
            // side whose offset is 0 gives an empty rect and paints nothing.
            c.drawRect(left - offsets.left, top - offsets.top, left, bottom + offsets.bottom, mPaint);
            c.drawRect(left - offsets.left, top - offsets.top, right + offsets.right, top, mPaint);
            c.drawRect(right, top - offsets.top, right + offsets.right, bottom + offsets.bottom, mPaint);
            c.drawRect(left - offsets.left, bottom, right + offsets.right, bottom + offsets.bottom, mPaint);
        }
    }
}
