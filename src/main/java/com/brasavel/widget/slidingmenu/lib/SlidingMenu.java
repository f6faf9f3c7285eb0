/*
 * Keeps three full-size layers stacked in one FrameLayout (left menu, right menu and the content
 * on top) and moves them with translationX instead of scrolling. Everything depends on mOffset:
 * setOffset clamps it to the menus present, and applyOffset moves the content by it, shows only
 * the menu on the uncovered side and shifts that menu by a parallax share. Each Layer reads
 * mOffset again while drawing, to fade and transform itself. Changes come from a drag in the touch
 * methods or from slideTo's ValueAnimator, and a new drag cancels that animator. The mode and menu
 * setters reattach the menus through updateLayers.
 */
package com.brasavel.widget.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A screen whose content (the "above" view) slides aside to show a menu behind it: the menu on
 * the left (mode LEFT), on the right (mode RIGHT), or both (LEFT_RIGHT); the secondary menu is the
 * one on the right. The menu is as wide as the screen less the behind offset. Listeners hear when a
 * menu has finished opening and when the content is back.
 */
public class SlidingMenu extends FrameLayout {

    /**
     * These mode values decide which side leftMenu and rightMenu put the main menu on.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    /** the content can be dragged from its edge */
    public static final int TOUCHMODE_MARGIN = 0;
    /** the content can be dragged from anywhere */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** the content cannot be dragged open; a menu opens only from code */
    public static final int TOUCHMODE_NONE = 2;

    /**
     * Duration of a slideTo animation, in milliseconds.
     */
    private static final int ANIMATION_DURATION = 250;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    /**
     * Changes how a view is drawn as a menu opens: percentOpen runs from 0 (closed) to 1 (open),
     * offset is the content's shift in pixels (negative when it moves left, for the right menu).
     */
    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen, int offset);
    }

    /**
     * The constructor adds the above layer last, so it is drawn over both menu layers.
     */
    private final Layer mLeftLayer;
    private final Layer mRightLayer;
    private final Layer mAboveLayer;
    private View mMenu;
    private View mSecondaryMenu;

    private int mMode = LEFT;
    private int mTouchMode = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    /**
     * At 0.33 a closed menu sits a third of its width out of place and slides into position as it
     * opens.
     */
    private float mBehindScrollScale = 0.33f;
    private boolean mFadeEnabled = true;
    /**
     * At 0.33 a closed menu is covered by black at alpha 84 (255 × 0.33), which fades to 0 as it
     * opens.
     */
    private float mFadeDegree = 0.33f;
    private boolean mSlidingEnabled = true;
    private CanvasTransformer mAboveTransformer;
    private CanvasTransformer mBehindTransformer;
    private OnOpenedListener mOnOpenedListener;
    private OnClosedListener mOnClosedListener;

    /** the content's shift: positive shows the left menu, negative the right one */
    private int mOffset;
    private ValueAnimator mAnimator;
    private int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Drag offsets are mDownOffset plus the finger's horizontal travel, so a drag on open content
     * continues from where the content already is.
     */
    private int mDownOffset;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLeftLayer = new Layer(context, false);
        mRightLayer = new Layer(context, false);
        mAboveLayer = new Layer(context, true);
        addView(mLeftLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mRightLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAboveLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Both menu layers start hidden because mOffset starts at 0.
        updateLayers();
    }

    public void setContent(View view) {
        mAboveLayer.removeAllViews();
        // Any earlier content view is removed, so there is only ever one content view.
        mAboveLayer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int res) {
        // The menu is inflated without a parent; setLayerChild later gives it MATCH_PARENT params
        // inside its layer.
        mMenu = LayoutInflater.from(getContext()).inflate(res, null);
        updateLayers();
    }

    public void setSecondaryMenu(int res) {
        mSecondaryMenu = LayoutInflater.from(getContext()).inflate(res, null);
        updateLayers();
    }

    public View getSecondaryMenu() {
        return mSecondaryMenu;
    }

    public void setMode(int mode) {
        mMode = mode;
        updateLayers();
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchMode = touchMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    /** pixels of the content that stay on screen while a menu is open */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    /** how far the menu moves along with the content, 0 (not at all) to 1 (as far) */
    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    public void setFadeEnabled(boolean enabled) {
        mFadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setAboveCanvasTransformer(CanvasTransformer transformer) {
        mAboveTransformer = transformer;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        mBehindTransformer = transformer;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    public void showSecondaryMenu() {
        if (rightMenu() != null) {
            // Example: with a width of 1080 and a behind offset of 200, the content slides to
            // -880.
            slideTo(-getMenuWidth());
        }
    }

    public void showContent() {
        slideTo(0);
    }

    /** the menu shown on the left: the main menu, unless the mode puts it on the right */
    private View leftMenu() {
        // In LEFT and LEFT_RIGHT the main menu goes on the left; in RIGHT it goes on the right.
        return mMode == LEFT || mMode == LEFT_RIGHT ? mMenu : null;
    }

    /** the menu shown on the right: the secondary menu, else the main menu in mode RIGHT */
    private View rightMenu() {
        // A secondary menu takes the right side in every mode, even in LEFT.
        if (mSecondaryMenu != null) {
            return mSecondaryMenu;
        }
        return mMode == RIGHT ? mMenu : null;
    }

    private void updateLayers() {
        setLayerChild(mLeftLayer, leftMenu());
        setLayerChild(mRightLayer, rightMenu());
        applyOffset();
    }

    private void setLayerChild(Layer layer, View view) {
        // Nothing changes when the view is already the layer's child, so repeated updateLayers
        // calls do not re-add it.
        if (layer.getChildCount() > 0 && layer.getChildAt(0) == view) {
            return;
        }
        layer.removeAllViews();
        if (view != null) {
            // A view that still has a parent cannot be added to another one, so it is detached
            // first, for example from the other layer after a mode change.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            layer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    private int getMenuWidth() {
        // Before the first layout the width is 0, so the screen width is used instead, which lets
        // showSecondaryMenu work early.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        return Math.max(0, width - mBehindOffset);
    }

    private float getPercentOpen() {
        int menuWidth = getMenuWidth();
        // The zero check avoids dividing by zero. Example: an offset of -440 with a menu width of
        // 880 gives 0.5.
        return menuWidth == 0 ? 0 : Math.min(1f, Math.abs(mOffset) / (float) menuWidth);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The menu layers are measured to the width less the behind offset, and the content to the
        // full width.
        int menuSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mLeftLayer.measure(menuSpec, heightSpec);
        mRightLayer.measure(menuSpec, heightSpec);
        mAboveLayer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        mLeftLayer.layout(0, 0, mLeftLayer.getMeasuredWidth(), height);
        // The right layer is aligned to the right edge, so its menu shows on the part the content
        // uncovers when it moves left.
        mRightLayer.layout(width - mRightLayer.getMeasuredWidth(), 0, width, height);
        mAboveLayer.layout(0, 0, width, height);
        // The menu width and the parallax share both depend on the width, so the translations are
        // applied again after every layout.
        applyOffset();
    }

    private void setOffset(int offset) {
        int menuWidth = getMenuWidth();
        // Content cannot slide toward a side that has no menu; in mode LEFT with no secondary menu
        // the range is 0 to menuWidth.
        int min = rightMenu() != null ? -menuWidth : 0;
        int max = leftMenu() != null ? menuWidth : 0;
        mOffset = Math.max(min, Math.min(max, offset));
        applyOffset();
    }

    private void applyOffset() {
        // Example: with menuWidth 880, a scale of 0.33 and the menu half open, the share is 0.5 ×
        // 0.33 × 880 = 145.2 px. The left menu is moved left and the right menu right by that
        // amount, which reaches 0 when fully open.
        float closedShare = (1 - getPercentOpen()) * mBehindScrollScale * getMenuWidth();
        mAboveLayer.setTranslationX(mOffset);
        // INVISIBLE layers keep their layout but are not drawn, so only the menu on the uncovered
        // side shows.
        mLeftLayer.setVisibility(mOffset > 0 ? VISIBLE : INVISIBLE);
        mRightLayer.setVisibility(mOffset < 0 ? VISIBLE : INVISIBLE);
        mLeftLayer.setTranslationX(-closedShare);
        mRightLayer.setTranslationX(closedShare);
        // The layers' dispatchDraw depends on percentOpen for the fade and the transformer, which
        // a translation change alone does not redraw.
        mLeftLayer.invalidate();
        mRightLayer.invalidate();
        mAboveLayer.invalidate();
    }

    private void slideTo(final int target) {
        // The cancelled animator's listener sets its own canceled flag, so its end callback does
        // not overwrite the new target or fire listeners.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        int menuWidth = getMenuWidth();
        // This only clamps to ±menuWidth; each frame's setOffset then narrows the range to the
        // menus actually present.
        final int end = Math.max(-menuWidth, Math.min(menuWidth, target));
        mAnimator = ValueAnimator.ofInt(mOffset, end);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // The flag is per animation because cancel() is followed by onAnimationEnd, which must
            // then do nothing.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled) {
                    return;
                }
                mAnimator = null;
                // Setting the end value again leaves the offset exactly at the target after the
                // last frame.
                setOffset(end);
                // The listeners fire only after a slide completes; a drag that leaves the content
                // somewhere in between never calls them.
                if (end == 0) {
                    if (mOnClosedListener != null) {
                        mOnClosedListener.onClosed();
                    }
                } else if (mOnOpenedListener != null) {
                    mOnOpenedListener.onOpened();
                }
            }
        });
        mAnimator.start();
    }

    /**
     * Takes a drag that opens a menu (as the touch mode allows) or moves the open content, and a tap
     * on the open content, which closes the menu.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // The current offset is kept so that a later drag adds the finger's travel to it.
                mDownOffset = mOffset;
                mDragging = false;
                // while a menu is open, touches on the content belong to this view
                return mOffset != 0 && isOnContent(ev.getX());
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // The move must pass the slop, be more horizontal than vertical and start where
                // canDragFrom allows; vertical moves go to the children.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY) && canDragFrom(mDownX)) {
                    mDragging = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private boolean isOnContent(float x) {
        // After translation the content spans mOffset to width + mOffset. Example: with an offset
        // of 880 and a width of 1080 it spans x 880 to 1960, so a touch at x 900 lands on the
        // visible 200 px strip.
        return x >= mOffset && x <= getWidth() + mOffset;
    }

    private boolean canDragFrom(float x) {
        if (mOffset != 0) {
            return isOnContent(x);
        }
        if (mTouchMode == TOUCHMODE_FULLSCREEN) {
            return true;
        }
        if (mTouchMode == TOUCHMODE_MARGIN) {
            // The drag band is 48 dp at either edge; at density 3 that is 144 px.
            int margin = Math.round(48 * getResources().getDisplayMetrics().density);
            return x < margin || x > getWidth() - margin;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSlidingEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on ACTION_DOWN keeps the later events coming when no child
                // consumed the down.
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                // Unlike the intercept check, this check does not compare against vertical travel.
                if (!mDragging && Math.abs(dx) > mTouchSlop && canDragFrom(mDownX)) {
                    mDragging = true;
                }
                if (mDragging) {
                    // A drag takes over from a running slide and stops it at its current offset.
                    if (mAnimator != null) {
                        mAnimator.cancel();
                        mAnimator = null;
                    }
                    // Example: from a down offset of 0, a finger 300 px to the right gives an
                    // offset of 300 if a left menu exists, otherwise it clamps to 0.
                    setOffset(mDownOffset + (int) dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    int menuWidth = getMenuWidth();
                    // Example: with menuWidth 880, a release at |offset| 441 opens fully and a
                    // release at 440 closes.
                    if (Math.abs(mOffset) > menuWidth / 2) {
                        slideTo(mOffset > 0 ? menuWidth : -menuWidth);
                    } else {
                        showContent();
                    }
                } else if (mOffset != 0) {
                    showContent();
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * A holder of one of the three views; draws it through its canvas transformer, and the menus
     * darkened by the fade while they are partly covered.
     */
    private class Layer extends FrameLayout {

        private final boolean mAbove;

        Layer(Context context, boolean above) {
            super(context);
            mAbove = above;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            // The content layer uses the above transformer, and both menu layers share the behind
            // transformer.
            CanvasTransformer transformer = mAbove ? mAboveTransformer : mBehindTransformer;
            float percent = getPercentOpen();
            if (transformer == null) {
                super.dispatchDraw(canvas);
            } else {
                // Saving and restoring keeps the transform from affecting the fade or later
                // drawing.
                canvas.save();
                transformer.transformCanvas(canvas, percent, mOffset);
                super.dispatchDraw(canvas);
                canvas.restore();
            }
            // The fade is drawn over the whole menu layer after its children. Example: at percent
            // 0.5 and degree 0.33, alpha is (int)(255 × 0.33 × 0.5) = 42.
            if (!mAbove && mFadeEnabled && percent < 1) {
                int alpha = (int) (255 * mFadeDegree * (1 - percent));
                canvas.drawARGB(alpha, 0, 0, 0);
            }
        }
    }
}
