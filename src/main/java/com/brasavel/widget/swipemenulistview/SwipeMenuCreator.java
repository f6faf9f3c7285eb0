/*
 * Callback that fills each new row's menu, for example choosing buttons by view type.
 */
package com.brasavel.widget.swipemenulistview;

/**
 * Fills the menu of a row of a {@link SwipeMenuListView}; called once for each row view made, with
 * the view type of that row in {@link SwipeMenu#getViewType()}.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
