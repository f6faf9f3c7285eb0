package com.brasavel.widget.wheel;

/**
 * Supplies the items a {@link WheelView} shows.
 */
public interface WheelAdapter {

    /**
     * @return the number of items
     */
    int getItemsCount();

    /**
     * @return the text of the item at index
     */
    String getItem(int index);

    /**
     * @return the length of the longest item, or -1 when unknown; the wheel sizes itself by it
     */
    int getMaximumLength();
}
