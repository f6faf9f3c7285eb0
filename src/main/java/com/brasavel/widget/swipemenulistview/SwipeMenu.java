/*
 * Holds the buttons of one row's swipe menu in the order they were added, together with the
 * context and the adapter view type it was made for. The list adapter makes one for each new row,
 * passes it to the creator, and then reads the items to build that row's buttons.
 */
package com.brasavel.widget.swipemenulistview;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a swiped row shows on its right, for rows of one view type.
 */
public class SwipeMenu {

    private Context mContext;
    private int mViewType;
    private List<SwipeMenuItem> mRightItems = new ArrayList<SwipeMenuItem>();

    public SwipeMenu(Context context, int viewType) {
        mContext = context;
        mViewType = viewType;
    }

    public Context getContext() {
        return mContext;
    }

    public void addRightMenuItem(SwipeMenuItem item) {
        mRightItems.add(item);
    }

    /**
     * Returns the live list, which the row walks once when building its buttons.
     */
    List<SwipeMenuItem> getRightMenuItems() {
        return mRightItems;
    }

    /**
     * @return the adapter's view type of the rows this menu belongs to
     */
    public int getViewType() {
        return mViewType;
    }
}
