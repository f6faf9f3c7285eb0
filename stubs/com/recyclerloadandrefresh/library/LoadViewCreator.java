package com.recyclerloadandrefresh.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the recyclerloadandrefresh library's LoadViewCreator (not served): makes the
 * load-more footer of a LoadRecyclerView and follows its states.
 */
public interface LoadViewCreator {

    View getLoadView(Context context, ViewGroup parent);

    /** During a pull: the footer's current height, its full height, and the state (LoadRecyclerView.PULLING or RELEASE). */
    void onPull(int currentDragHeight, int loadViewHeight, int state);

    void onLoading();

    void onStopLoad(Object result);
}
