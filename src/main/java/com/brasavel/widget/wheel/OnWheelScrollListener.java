/*
 * WheelView calls these in pairs guarded by isScrollingPerformed, so a start is never repeated
 * before its finish.
 */
package com.brasavel.widget.wheel;

/**
 * Told when a wheel starts and stops scrolling; after onScrollingFinished the current item is
 * the one that stopped in the middle.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
