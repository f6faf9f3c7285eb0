/*
 * Holds the position as currentItem plus scrollingOffset, a pixel shift that doScroll keeps within
 * about half an item. Every movement goes through doScroll: drags call it directly, while flings,
 * animated setCurrentItem calls and settling run a Scroller that scrollRunnable polls each
 * animation frame. When the offset passes half an item, doScroll moves currentItem and tells the
 * changing listeners. When a Scroller run ends, justify rolls the leftover offset back to zero,
 * and finishScrolling then tells the scrolling listeners. onDraw paints the rows around the middle
 * band from currentItem and the offset.
 */
package com.brasavel.widget.wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: the items of its adapter roll past a band in the middle and the item in the
 * band is the current one. Dragging and flinging move it, it settles on the nearest item, and a tap
 * on an item reports that item to the clicking listeners.
 */
public class WheelView extends View {

    /**
     * Duration in milliseconds of an animated setCurrentItem; justify settles in half of it, 200
     * ms.
     */
    private static final int SCROLL_DURATION = 400;
    private static final int BAND_COLOR = 0x1F2196F3;
    private static final int LINE_COLOR = 0xFFBDBDBD;
    private static final int CURRENT_TEXT_COLOR = 0xFF212121;
    private static final int ITEM_TEXT_COLOR = 0xFF9E9E9E;

    private WheelAdapter adapter;
    private int currentItem;
    /**
     * Rows used for the measured height; onDraw paints visibleItems / 2 + 1 rows on each side of
     * the current one, which is 3 for the default 5.
     */
    private int visibleItems = 5;
    private boolean cyclic;

    private int currentTextSize;
    private int itemTextSize;

    /** pixels the items are shifted down from their rest position, within half an item */
    private int scrollingOffset;
    private boolean isScrollingPerformed;
    private boolean isDragging;
    /**
     * downY serves only the touch-slop test; lastTouchY advances only by the whole pixels already
     * passed to doScroll, so fractions carry into the next move.
     */
    private float downY;
    private float lastTouchY;
    /**
     * Every startScroll and fling begins at 0, so this is reset to 0 before each run, and the
     * differences become the deltas for doScroll.
     */
    private int lastScrollY;

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private Paint currentPaint;
    private Paint itemPaint;
    private Paint bandPaint;
    private Paint linePaint;

    /**
     * changeCurrent iterates over a copy of this list, so an onChanged handler may add a listener
     * without breaking the loop; the other two lists are iterated directly.
     */
    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private List<OnWheelClickedListener> clickingListeners = new ArrayList<OnWheelClickedListener>();
    private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        currentPaint.setColor(CURRENT_TEXT_COLOR);
        currentPaint.setTextAlign(Paint.Align.CENTER);
        currentPaint.setFakeBoldText(true);
        itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        itemPaint.setColor(ITEM_TEXT_COLOR);
        itemPaint.setTextAlign(Paint.Align.CENTER);
        bandPaint = new Paint();
        bandPaint.setColor(BAND_COLOR);
        linePaint = new Paint();
        linePaint.setColor(LINE_COLOR);

        // At a scaled density of 2 the defaults are 36 px for the current item and 30 px for the
        // others, which gives 65 px rows.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                context.getResources().getDisplayMetrics());
        setTextSize(size, size * 5 / 6);
        setClickable(true);
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    /**
     * Keeps the current index where it fits the new adapter, else moves it to the last item.
     */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        // A null adapter counts as 0 items, which puts currentItem at 0; this change does not call
        // the changing listeners.
        int count = getItemsCount();
        if (currentItem >= count) {
            currentItem = Math.max(0, count - 1);
        }
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * An index out of range wraps round on a cyclic wheel and is ignored otherwise. Animated, the
     * wheel rolls to the item (the shorter way round when cyclic) and the scrolling listeners hear
     * it start and finish.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // For 10 items, wrap turns -1 into 9 and 12 into 2.
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = wrap(index);
        }
        if (index == currentItem && scrollingOffset == 0) {
            return;
        }
        // A view that is not attached has no window token; then the change is made at once instead
        // of animated.
        if (animated && getWindowToken() != null) {
            int steps = index - currentItem;
            // With 10 items, going from 1 to 9 is 8 steps forward or 2 back, so steps becomes -2.
            if (cyclic) {
                int other = steps > 0 ? steps - count : steps + count;
                if (Math.abs(other) < Math.abs(steps)) {
                    steps = other;
                }
            }
            startScrolling();
            scroller.forceFinished(true);
            lastScrollY = 0;
            // A later item means moving the rows up, hence the minus sign; subtracting the offset
            // also removes any part-row shift. With steps 2, height 65 and offset 10, the run is
            // -140, which ends at offset -130, exactly two rows.
            scroller.startScroll(0, 0, 0, -steps * getItemHeight() - scrollingOffset, SCROLL_DURATION);
            postOnAnimation(scrollRunnable);
        } else {
            scroller.forceFinished(true);
            scrollingOffset = 0;
            changeCurrent(index);
            invalidate();
        }
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
        invalidate();
    }

    /**
     * Sizes in pixels: the current item's text and the other items' text.
     */
    public void setTextSize(int currentSize, int itemSize) {
        currentTextSize = currentSize;
        itemTextSize = itemSize;
        currentPaint.setTextSize(currentSize);
        itemPaint.setTextSize(itemSize);
        requestLayout();
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        clickingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int getItemsCount() {
        return adapter != null ? adapter.getItemsCount() : 0;
    }

    private int getItemHeight() {
        // Rows are 1.8 times the larger text size, rounded: 36 px text gives 64.8, rounded to 65.
        return Math.round(Math.max(currentTextSize, itemTextSize) * 1.8f);
    }

    private int wrap(int index) {
        int count = getItemsCount();
        // Java's % keeps the sign of the left operand, so count is added before the second %: (-1
        // % 10 + 10) % 10 is 9. Every caller returns earlier when the wheel is empty, so count is
        // never 0 here.
        return ((index % count) + count) % count;
    }

    private void changeCurrent(int index) {
        int old = currentItem;
        currentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, index);
        }
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingStarted(this);
            }
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            for (OnWheelScrollListener listener : scrollingListeners) {
                listener.onScrollingFinished(this);
            }
        }
        invalidate();
    }

    /**
     * Moves the items by delta pixels (down for positive), changing the current item each time
     * another item comes nearer to the middle. A wheel that is not cyclic stops at its ends.
     */
    private void doScroll(int delta) {
        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        int height = getItemHeight();
        scrollingOffset += delta;
        // Math.round converts whole rows of offset into item steps: with height 65 and offset 40
        // it gives 1, the previous item becomes current and the offset drops to -25, so nothing
        // jumps on screen. A delta of 200 gives 3 steps and leaves 5.
        int steps = Math.round((float) scrollingOffset / height);
        if (steps != 0) {
            int target = currentItem - steps;
            if (cyclic) {
                target = wrap(target);
            } else {
                // Clamping recomputes steps so only the rows actually moved are removed from the
                // offset; at item 0 a downward pull keeps its offset until the check below clears
                // it.
                target = Math.max(0, Math.min(count - 1, target));
                steps = currentItem - target;
            }
            scrollingOffset -= steps * height;
            if (target != currentItem) {
                changeCurrent(target);
            }
        }
        if (!cyclic) {
            if ((currentItem == 0 && scrollingOffset > 0) || (currentItem == count - 1 && scrollingOffset < 0)) {
                scrollingOffset = 0;
            }
        }
        invalidate();
    }

    /** rolls back to rest on the nearest item */
    private void justify() {
        if (scrollingOffset == 0) {
            finishScrolling();
            return;
        }
        scroller.forceFinished(true);
        lastScrollY = 0;
        // Within half a row of rest, the current item is the nearest one: an offset of 25 px rolls
        // back up by 25 px over 200 ms.
        scroller.startScroll(0, 0, 0, -scrollingOffset, SCROLL_DURATION / 2);
        postOnAnimation(scrollRunnable);
    }

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // getCurrY is the absolute position within the run, so only its change since the
            // previous frame is passed to doScroll.
            boolean more = scroller.computeScrollOffset();
            int y = scroller.getCurrY();
            int delta = y - lastScrollY;
            lastScrollY = y;
            if (delta != 0) {
                doScroll(delta);
            }
            if (more && !scroller.isFinished()) {
                postOnAnimation(this);
            } else {
                // justify either starts a short settling run, which comes back through here, or,
                // once the offset is 0, ends the scroll.
                justify();
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getMaximumLength may return -1 for unknown; then the width is guessed from at most the
        // first 50 item texts.
        int maxLength = adapter != null ? adapter.getMaximumLength() : 0;
        if (maxLength <= 0 && adapter != null) {
            for (int i = 0; i < Math.min(adapter.getItemsCount(), 50); i++) {
                String item = adapter.getItem(i);
                maxLength = Math.max(maxLength, item != null ? item.length() : 0);
            }
        }
        // Each character is allowed 0.7 of the current text size, so 4 characters at 36 px give
        // 100 px plus padding; 5 rows of 65 px give a height of 325 px, and resolveSize fits both
        // values to the parent's limits.
        int width = (int) (maxLength * currentTextSize * 0.7f) + getPaddingLeft() + getPaddingRight();
        int height = getItemHeight() * visibleItems + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemHeight = getItemHeight();
        // The band, one row tall, and its 1 px edge lines are drawn around the middle of the
        // padded area, even when there are no items.
        float center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float bandTop = center - itemHeight / 2f;
        float bandBottom = center + itemHeight / 2f;
        canvas.drawRect(0, bandTop, getWidth(), bandBottom, bandPaint);
        canvas.drawRect(0, bandTop, getWidth(), bandTop + 1, linePaint);
        canvas.drawRect(0, bandBottom - 1, getWidth(), bandBottom, linePaint);

        int count = getItemsCount();
        if (count == 0) {
            return;
        }
        // The extra row on each side paints items that are partly scrolled in; on a wheel that is
        // not cyclic, indexes past the ends are skipped.
        int half = visibleItems / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = currentItem + i;
            if (cyclic) {
                index = wrap(index);
            } else if (index < 0 || index >= count) {
                continue;
            }
            String text = adapter.getItem(index);
            if (text == null) {
                continue;
            }
            float itemCenter = center + i * itemHeight + scrollingOffset;
            // Whichever row lies within half a row of the middle gets the bold paint, so during a
            // drag the highlight passes to the incoming item.
            Paint paint = Math.abs(itemCenter - center) < itemHeight / 2f ? currentPaint : itemPaint;
            Paint.FontMetrics fm = paint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent + descent puts the vertical middle
            // of the glyphs on itemCenter.
            canvas.drawText(text, x, itemCenter - (fm.ascent + fm.descent) / 2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch catches a running animation: the scroller stops and its pending frame is
                // removed, so the offset stays put until the finger lifts.
                scroller.forceFinished(true);
                removeCallbacks(scrollRunnable);
                downY = y;
                lastTouchY = y;
                isDragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Scrolling starts only after the finger has moved past the touch slop from downY;
                // smaller moves still count as a tap.
                if (!isDragging && Math.abs(y - downY) > touchSlop) {
                    isDragging = true;
                    startScrolling();
                }
                if (isDragging) {
                    int delta = (int) (y - lastTouchY);
                    if (delta != 0) {
                        lastTouchY += delta;
                        doScroll(delta);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    // Velocity in pixels per second, capped at the system maximum; the fling
                    // bounds are so wide that it runs until it slows, and scrollRunnable's justify
                    // then settles it.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        lastScrollY = 0;
                        scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                        postOnAnimation(scrollRunnable);
                    } else {
                        justify();
                    }
                } else {
                    justify();
                    // In a 325 px view with 65 px rows and no offset, a tap at y 240 gives
                    // round(77.5 / 65) = 1, the item below the current one; justify has only
                    // started its run, so the offset still holds its value from before settling.
                    int items = Math.round((y - getHeight() / 2f - scrollingOffset) / getItemHeight());
                    int index = currentItem + items;
                    if (cyclic) {
                        index = wrap(index);
                    }
                    if (index >= 0 && index < getItemsCount()) {
                        for (OnWheelClickedListener listener : clickingListeners) {
                            listener.onItemClicked(this, index);
                        }
                    }
                    performClick();
                }
                recycleTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel during a drag or an animation still settles on an item and ends the
                // scroll notifications.
                if (isDragging || isScrollingPerformed) {
                    justify();
                }
                recycleTracker();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void recycleTracker() {
        isDragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
