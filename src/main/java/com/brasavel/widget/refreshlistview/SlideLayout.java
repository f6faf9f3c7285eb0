/*
 * Makes a list row swipeable: a horizontal drag scrolls the whole view left by up to the menu
 * width, which reveals the second child laid out just past the right edge. onInterceptTouchEvent
 * watches for a move that is mostly horizontal and beyond the touch slop, and then takes the
 * gesture. onTouchEvent follows the finger with scrollTo, and on release hands the rest of the
 * motion to the Scroller, which computeScroll replays frame by frame. Both touch methods share the
 * down position, the starting scroll and the dragging flag, and every ACTION_DOWN resets them.
 */
package com.brasavel.widget.refreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A list row of two children: the content (first) fills the row, the menu (second) lies beyond its
 * right edge. Dragging left slides the menu in; on release the row opens if more than half the menu
 * shows, else closes. A tap without a drag is reported as onClick.
 */
public class SlideLayout extends FrameLayout {

    /**
     * onMenuOpen and onMenuClose fire when the settling scroll starts, not when it finishes.
     */
    public interface onSlideChangeListenr {
        void onMenuOpen(SlideLayout slideLayout);

        void onMenuClose(SlideLayout slideLayout);

        void onClick(SlideLayout slideLayout);
    }

    private View menuView;
    private int menuWidth;
    private Scroller scroller;
    private int touchSlop;
    private float downX;
    private float downY;
    /**
     * A drag is measured from this value, so dragging a row that is already open continues from
     * its open position.
     */
    private int startScrollX;
    private boolean isDragging;
    private onSlideChangeListenr listener;

    public SlideLayout(Context context) {
        this(context, null);
    }

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlideChangeListenr(onSlideChangeListenr listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the second child is the menu; with fewer than two children it is null, menuWidth
        // stays 0 and the row cannot slide.
        menuView = getChildAt(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This is read after super.onMeasure, so the menu's measured width is already set.
        menuWidth = menuView != null ? menuView.getMeasuredWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (menuView != null) {
            int width = right - left;
            // The menu is placed just past the right edge; a scrollX equal to menuWidth brings it
            // fully into view.
            menuView.layout(width, 0, width + menuWidth, menuView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // The gesture is claimed only when the horizontal distance beats both the slop and
                // the vertical distance, so vertical moves stay with the list.
                if (Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                    isDragging = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        startScrollX = getScrollX();
        isDragging = false;
        // This stops a running settle so that the finger takes over from the current position.
        scroller.forceFinished(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!isDragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    isDragging = true;
                }
                if (isDragging) {
                    // Once sliding, the parent list may no longer steal the gesture for vertical
                    // scrolling.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Example: with menuWidth 120, a start scroll of 0 and a finger 50 px to the
                    // left (dx -50), the scroll becomes 50; a drag to the right from closed clamps
                    // to 0.
                    scrollTo(Math.max(0, Math.min(menuWidth, startScrollX - (int) dx)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isDragging) {
                    // Example: with menuWidth 120, a release at scroll 61 opens the menu and a
                    // release at 60 closes it.
                    if (getScrollX() > menuWidth / 2) {
                        openMenu();
                    } else {
                        closeMenu();
                    }
                } else {
                    // performClick runs any OnClickListener set on the row before the listener's
                    // own onClick.
                    performClick();
                    if (listener != null) {
                        listener.onClick(this);
                    }
                }
                isDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    closeMenu();
                }
                isDragging = false;
                break;
            default:
                break;
        }
        // Returning true on every action keeps the rest of the gesture coming to this view after
        // ACTION_DOWN.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void openMenu() {
        // The scroll animates from the current position by the remaining distance, using the
        // Scroller's default duration.
        scroller.startScroll(getScrollX(), 0, menuWidth - getScrollX(), 0);
        invalidate();
        if (listener != null) {
            listener.onMenuOpen(this);
        }
    }

    public void closeMenu() {
        scroller.startScroll(getScrollX(), 0, -getScrollX(), 0);
        invalidate();
        if (listener != null) {
            listener.onMenuClose(this);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            // Frames keep coming until computeScrollOffset reports that the scroll has finished.
            postInvalidateOnAnimation();
        }
    }
}
