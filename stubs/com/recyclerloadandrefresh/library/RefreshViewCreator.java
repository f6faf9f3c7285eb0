package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the recyclerloadandrefresh library's RefreshViewCreator (not served): makes the
 * pull-to-refresh header of a LoadRecyclerView and follows its states.
 */
public interface RefreshViewCreator {

    View getRefreshView(Context context, ViewGroup parent);

    /** During a pull: the header's current height, its full height, and the state (LoadRecyclerView.PULLING or RELEASE). */
    void onPull(int currentDragHeight, int refreshViewHeight, int state);

    void onRefreshing();

    void onStopRefresh(Object result);
}
