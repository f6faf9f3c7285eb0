/*
 * WheelView calls this on a tap that never became a drag.
 */
package com.brasavel.widget.wheel;

/**
 * Told when an item of a wheel is tapped; itemIndex is the index of the tapped item.
 */
public interface OnWheelClickedListener {

    void onItemClicked(WheelView wheel, int itemIndex);
}
