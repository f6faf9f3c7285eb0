package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the recyclerloadandrefresh library's LoadRecyclerView (not served): a RecyclerView
 * whose adapter is wrapped with a pull-to-refresh header (RefreshViewCreator) above the rows and a
 * load-more footer (LoadViewCreator) below them. Pulling down at the top, or up at the bottom,
 * opens the header or footer; let go past its full height and it refreshes or loads until
 * stopRefresh or stopLoad is called.
 */
public class LoadRecyclerView extends RecyclerView {

    public static final int NORMAL = 1, PULLING = 2, RELEASE = 3, WORKING = 4;
    private static final int TYPE_REFRESH = Integer.MIN_VALUE, TYPE_LOAD = Integer.MIN_VALUE + 1;

    private final Wrapper mWrapper = new Wrapper();
    private RefreshViewCreator mRefreshCreator;
    private LoadViewCreator mLoadCreator;
    private View mRefreshView, mLoadView;
    private int mRefreshStatus = NORMAL, mLoadStatus = NORMAL;
    private float mStartY;

    public LoadRecyclerView(Context context) {
        super(context);
    }

    public LoadRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mWrapper.setInner(adapter);
        super.setAdapter(mWrapper);
    }

    public void addRefreshViewCreator(RefreshViewCreator creator) {
        mRefreshCreator = creator;
        mRefreshView = creator.getRefreshView(getContext(), this);
        setHeight(mRefreshView, 0);
        mWrapper.notifyDataSetChanged();
    }

    public void addLoadViewCreator(LoadViewCreator creator) {
        mLoadCreator = creator;
        mLoadView = creator.getLoadView(getContext(), this);
        setHeight(mLoadView, 0);
        mWrapper.notifyDataSetChanged();
    }

    public boolean isRefreshing() {
        return mRefreshStatus == WORKING;
    }

    public boolean isLoading() {
        return mLoadStatus == WORKING;
    }

    public void stopRefresh(Object result) {
        if (mRefreshStatus != WORKING) return;
        mRefreshStatus = NORMAL;
        setHeight(mRefreshView, 0);
        mRefreshCreator.onStopRefresh(result);
    }

    public void stopLoad(Object result) {
        if (mLoadStatus != WORKING) return;
        mLoadStatus = NORMAL;
        setHeight(mLoadView, 0);
        mLoadCreator.onStopLoad(result);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Seen here, as a row may take the down event before onTouchEvent would.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) mStartY = e.getRawY();
        return super.dispatchTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean pulling = mRefreshStatus == PULLING || mRefreshStatus == RELEASE
                || mLoadStatus == PULLING || mLoadStatus == RELEASE;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Half the finger's travel, counted from where the list reached its end.
                int drag = (int) ((e.getRawY() - mStartY) / 2);
                boolean busy = isRefreshing() || isLoading();
                if (!busy && mRefreshView != null && drag > 0 && atEnd(true)) {
                    mRefreshStatus = pull(mRefreshView, drag);
                    mRefreshCreator.onPull(drag, fullHeight(mRefreshView), mRefreshStatus);
                    return true;
                }
                if (!busy && mLoadView != null && drag < 0 && atEnd(false)) {
                    mLoadStatus = pull(mLoadView, -drag);
                    mLoadCreator.onPull(-drag, fullHeight(mLoadView), mLoadStatus);
                    scrollToPosition(mWrapper.getItemCount() - 1);
                    return true;
                }
                if (!pulling) mStartY = e.getRawY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mRefreshStatus == RELEASE) {
                    mRefreshStatus = WORKING;
                    setHeight(mRefreshView, fullHeight(mRefreshView));
                    mRefreshCreator.onRefreshing();
                } else if (mRefreshStatus == PULLING) {
                    mRefreshStatus = NORMAL;
                    setHeight(mRefreshView, 0);
                }
                if (mLoadStatus == RELEASE) {
                    mLoadStatus = WORKING;
                    setHeight(mLoadView, fullHeight(mLoadView));
                    mLoadCreator.onLoading();
                } else if (mLoadStatus == PULLING) {
                    mLoadStatus = NORMAL;
                    setHeight(mLoadView, 0);
                }
                if (pulling) return true;
                break;
        }
        return super.onTouchEvent(e);
    }

    /** Whether the first (top) or last row is in full view; the scroll offset is no guide with a header of height 0. */
    private boolean atEnd(boolean top) {
        if (getChildCount() == 0) return true;
        View child = getChildAt(top ? 0 : getChildCount() - 1);
        return top ? getChildAdapterPosition(child) == 0 && child.getTop() >= getPaddingTop()
                : getChildAdapterPosition(child) == mWrapper.getItemCount() - 1 && child.getBottom() <= getHeight() - getPaddingBottom();
    }

    private int pull(View view, int height) {
        setHeight(view, height);
        return height >= fullHeight(view) ? RELEASE : PULLING;
    }

    private static int fullHeight(View view) {
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) params = new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, height);
        params.height = height;
        view.setLayoutParams(params);
    }

    /** The caller's adapter with the header first and the footer last; the rows keep their own positions. */
    private class Wrapper extends Adapter<ViewHolder> {
        private Adapter mInner;
        private final AdapterDataObserver mRelay = new AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(start + head(), count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(start + head(), count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(start + head(), count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notifyDataSetChanged();
            }
        };

        void setInner(Adapter inner) {
            if (mInner != null) mInner.unregisterAdapterDataObserver(mRelay);
            mInner = inner;
            if (inner != null) inner.registerAdapterDataObserver(mRelay);
            notifyDataSetChanged();
        }

        private int head() {
            return mRefreshView != null ? 1 : 0;
        }

        private int rows() {
            return mInner != null ? mInner.getItemCount() : 0;
        }

        @Override
        public int getItemCount() {
            return head() + rows() + (mLoadView != null ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < head()) return TYPE_REFRESH;
            if (position >= head() + rows()) return TYPE_LOAD;
            return mInner.getItemViewType(position - head());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType != TYPE_REFRESH && viewType != TYPE_LOAD) return mInner.onCreateViewHolder(parent, viewType);
            ViewHolder holder = new ViewHolder(viewType == TYPE_REFRESH ? mRefreshView : mLoadView) {
            };
            holder.setIsRecyclable(false);
            return holder;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type != TYPE_REFRESH && type != TYPE_LOAD) mInner.onBindViewHolder(holder, position - head());
        }
    }
}
