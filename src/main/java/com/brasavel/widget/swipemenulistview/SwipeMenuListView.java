/*
 * Adds swipe-to-reveal menus to a ListView by wrapping the caller's adapter so that every row
 * becomes a SwipeRow, and by running a small state machine over touch events before the list's own
 * handling. ACTION_DOWN records the touched row and its offset. The first clear move then decides
 * between swiping that row and letting the list scroll, and the release settles the row open or
 * shut. mOpenRow tracks the single open row, so a touch elsewhere, a tap on it, a menu click or
 * rebinding its view to another position closes it.
 */
package com.brasavel.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

/**
 * A ListView whose rows slide left when swiped to show the menu its {@link SwipeMenuCreator}
 * made for them; a tap on a menu button is reported to the {@link OnMenuItemClickListener} with the
 * row's position. Only one row is open at a time: touching another row closes it.
 */
public class SwipeMenuListView extends ListView {

    /**
     * The position is the wrapped adapter's position, recorded when the row was last bound.
     */
    public interface OnMenuItemClickListener {
        /**
         * isRight is true for a button of the right menu (the only kind there is). Returning false
         * closes the row, true leaves it open.
         */
        boolean onMenuItemClick(int position, boolean isRight, SwipeMenu menu, SwipeMenuItem item);
    }

    /**
     * NONE means undecided; SWIPE means the row follows the finger; SCROLL means the list owns a
     * vertical gesture; IGNORE swallows the rest of a gesture that only closed the open row.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_SWIPE = 1;
    private static final int STATE_SCROLL = 2;
    private static final int STATE_IGNORE = 3;

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;

    private int mTouchSlop;
    private int mState = STATE_NONE;
    private float mDownX;
    private float mDownY;
    /**
     * The touched row's offset at the down, so that dragging an open row continues from its open
     * position.
     */
    private int mStartOffset;
    private SwipeRow mTouchRow;
    private SwipeRow mOpenRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The list only ever sees the wrapper; the caller's adapter stays reachable through
        // getWrappedAdapter.
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    private void touchDown(MotionEvent ev) {
        mDownX = ev.getX();
        mDownY = ev.getY();
        mState = STATE_NONE;
        // The adapter position minus the first visible position gives the child index; for example
        // position 12 with first visible 10 is child 2. A child that is not a SwipeRow, or a touch
        // between rows, leaves mTouchRow null.
        int position = pointToPosition((int) mDownX, (int) mDownY);
        View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        mTouchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
        mStartOffset = mTouchRow != null ? mTouchRow.mOffset : 0;
    }

    private boolean isHorizontalMove(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        float dy = Math.abs(ev.getY() - mDownY);
        return dx > mTouchSlop && dx > dy;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a horizontal move on a row that has a menu is taken here; everything else
                // is left to ListView's own intercept logic.
                if (mState == STATE_NONE && mTouchRow != null && mTouchRow.hasMenu() && isHorizontalMove(ev)) {
                    mState = STATE_SWIPE;
                    return true;
                }
                break;
            default:
                break;
        }
        // super still runs so that the list's own scroll detection keeps working.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                // The open row is closed and the rest of this gesture is ignored, so the same
                // touch cannot also click or swipe another row.
                if (mOpenRow != null && mOpenRow != mTouchRow) {
                    // a touch elsewhere only closes the open row
                    mOpenRow.close();
                    mOpenRow = null;
                    mState = STATE_IGNORE;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mState == STATE_IGNORE) {
                    return true;
                }
                // The state is decided once per gesture; after SCROLL, a later horizontal move no
                // longer starts a swipe.
                if (mState == STATE_NONE) {
                    if (mTouchRow != null && mTouchRow.hasMenu() && isHorizontalMove(ev)) {
                        mState = STATE_SWIPE;
                    } else if (Math.abs(ev.getY() - mDownY) > mTouchSlop) {
                        mState = STATE_SCROLL;
                    }
                }
                if (mState == STATE_SWIPE) {
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // A copy of the event as ACTION_CANCEL is passed to ListView's handling, so it
                    // drops the pressed row and any pending click while the row is swiped.
                    cancelListTouch(ev);
                    // Example: from a start offset of 0, a finger 40 px to the left gives
                    // swipe(40); moving right reduces the offset.
                    mTouchRow.swipe(mStartOffset - (int) (ev.getX() - mDownX));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The state is reset before branching, so the next gesture starts fresh even
                // through the early returns.
                int state = mState;
                mState = STATE_NONE;
                if (state == STATE_IGNORE) {
                    return true;
                }
                if (state == STATE_SWIPE) {
                    // Example: with a menu 200 px wide, settling at 101 opens the row and at 100
                    // closes it. No other row can be open here, because a down on any other row
                    // already closed it.
                    if (mTouchRow.settle()) {
                        mOpenRow = mTouchRow;
                    } else if (mOpenRow == mTouchRow) {
                        mOpenRow = null;
                    }
                    return true;
                }
                // This applies only to a tap, where the move never became a swipe or a scroll.
                if (mTouchRow != null && mTouchRow == mOpenRow && state == STATE_NONE) {
                    // a tap on the open row's content closes it
                    cancelListTouch(ev);
                    mOpenRow.close();
                    mOpenRow = null;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void cancelListTouch(MotionEvent ev) {
        // The copy keeps the coordinates and timing of the real event; it comes from the shared
        // pool, so it is recycled straight after use.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void onMenuItemClick(SwipeRow row, SwipeMenuItem item) {
        boolean keepOpen = false;
        if (mOnMenuItemClickListener != null) {
            // isRight is always true because rows only have right menus.
            keepOpen = mOnMenuItemClickListener.onMenuItemClick(row.mPosition, true, row.mMenu, item);
        }
        // keepOpen stays false without a listener, so a button click then always closes the row.
        if (!keepOpen) {
            row.close();
            if (mOpenRow == row) {
                mOpenRow = null;
            }
        }
    }

    /**
     * Wraps each row of the caller's adapter in a {@link SwipeRow}; everything else is passed
     * through, so positions, ids and view types stay the caller's.
     */
    private class MenuAdapter extends BaseAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The view type comes from the caller's adapter, because menus are made per view type.
            int viewType = mAdapter.getItemViewType(position);
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
            // A recycled row is reused only if it has the same view type and was built by the
            // current creator, so setting a new creator gives new rows.
            if (row != null && (row.mViewType != viewType || row.mCreator != mMenuCreator)) {
                row = null;
            }
            // The caller is given its own old content view as convertView, never the SwipeRow
            // around it.
            View content = mAdapter.getView(position, row != null ? row.mContent : null, parent);
            // The row's content is final, so if the caller returned a different view a new row is
            // built around it.
            if (row == null || row.mContent != content) {
                SwipeMenu menu = new SwipeMenu(getContext(), viewType);
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new SwipeRow(getContext(), content, menu, viewType, mMenuCreator);
            }
            // a row stays open only while it still shows the same position
            if (row != mOpenRow || row.mPosition != position) {
                if (row == mOpenRow) {
                    mOpenRow = null;
                }
                // Rebinding a recycled or still-open row to a new position snaps it shut, and
                // mOpenRow is cleared if it was that row.
                row.swipe(0);
            }
            // The position is recorded for menu clicks and for the open check at the next bind.
            row.mPosition = position;
            return row;
        }
    }

    /**
     * A row: the caller's view on top of a menu that lies beyond its right edge until swiped in.
     */
    private class SwipeRow extends FrameLayout {

        final View mContent;
        final SwipeMenu mMenu;
        final int mViewType;
        final SwipeMenuCreator mCreator;
        final LinearLayout mMenuView;
        /**
         * The sum of the item widths; 0 means the row has no menu.
         */
        int mMenuWidth;
        /**
         * The number of menu pixels showing, always kept between 0 and mMenuWidth by swipe.
         */
        int mOffset;
        int mPosition;

        SwipeRow(Context context, View content, SwipeMenu menu, int viewType, SwipeMenuCreator creator) {
            super(context);
            mContent = content;
            mMenu = menu;
            mViewType = viewType;
            mCreator = creator;
            // A list child needs AbsListView layout params.
            setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            mMenuView = new LinearLayout(context);
            mMenuView.setOrientation(LinearLayout.HORIZONTAL);
            for (final SwipeMenuItem item : menu.getRightMenuItems()) {
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setText(item.getTitle());
                button.setTextColor(item.getTitleColor());
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                button.setBackground(item.getBackground());
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onMenuItemClick(SwipeRow.this, item);
                    }
                });
                mMenuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
                mMenuWidth += item.getWidth();
            }
            // The menu sits at the right end and is added first, so the content added after it is
            // drawn on top and hides it at offset 0.
            addView(mMenuView, new FrameLayout.LayoutParams(mMenuWidth, LayoutParams.MATCH_PARENT, Gravity.END));

            ViewGroup.LayoutParams lp = content.getLayoutParams();
            // A fixed content height is kept, while MATCH_PARENT (-1) or WRAP_CONTENT becomes
            // WRAP_CONTENT; the content's own params are replaced.
            int height = lp != null && lp.height > 0 ? lp.height : LayoutParams.WRAP_CONTENT;
            addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        }

        boolean hasMenu() {
            return mMenuWidth > 0;
        }

        /** shows offset pixels of the menu, 0 to the menu's width */
        void swipe(int offset) {
            mOffset = Math.max(0, Math.min(mMenuWidth, offset));
            mContent.setTranslationX(-mOffset);
            // Example: with a menu 200 px wide and an offset of 50, the content moves 50 px left
            // and the menu is pushed 150 px right, so only its first 50 px show at the row's right
            // edge.
            mMenuView.setTranslationX(mMenuWidth - mOffset);
        }

        /** opens the row if more than half the menu shows, else closes it; true when open */
        boolean settle() {
            swipe(mOffset > mMenuWidth / 2 ? mMenuWidth : 0);
            return mOffset > 0;
        }

        void close() {
            swipe(0);
        }
    }
}
