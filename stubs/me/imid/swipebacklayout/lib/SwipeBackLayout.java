package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for SwipeBackLayout (not served): wraps an activity's window content; a drag that
 * starts at a tracked edge moves the content with the finger, and let go past a third of the
 * width it finishes the activity, otherwise the content slides back.
 */
public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = 1;

    private Activity mActivity;
    private boolean mEnable = true;
    private int mEdgeFlags = EDGE_LEFT;
    private float mDownX = -1;
    private boolean mDragging;

    public SwipeBackLayout(Context context) {
        super(context);
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        mEdgeFlags = edgeFlags;
    }

    /** Moves the decor view's content into this layout. */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the left edge is tracked here, while the library's layout also handles the right
        // and bottom edges.
        if (!mEnable || (mEdgeFlags & EDGE_LEFT) == 0) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float edge = 20 * getResources().getDisplayMetrics().density;
            mDownX = ev.getX() <= edge ? ev.getX() : -1;
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDownX >= 0) {
            mDragging = ev.getX() - mDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop();
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDownX < 0 || !mEnable) return false;
        View content = getChildAt(0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(Math.max(0, ev.getX() - mDownX));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release, this stub finishes the activity or snaps the content back at once,
                // while the library slides it with an animation.
                if (content.getTranslationX() > getWidth() / 3f) {
                    mActivity.finish();
                } else {
                    content.setTranslationX(0);
                }
                mDownX = -1;
                break;
        }
        return true;
    }
}
