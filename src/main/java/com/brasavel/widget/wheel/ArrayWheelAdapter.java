/*
 * Exposes an array to a wheel, showing each element through String.valueOf and returning null for
 * indexes out of range.
 */
package com.brasavel.widget.wheel;

/**
 * Wheel adapter over an array; each item shows its toString().
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

    private T[] items;
    private int length;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
        // The widest text is measured once here, so later changes to elements of the stored array
        // do not update getMaximumLength.
        for (T item : items) {
            length = Math.max(length, String.valueOf(item).length());
        }
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public String getItem(int index) {
        if (index >= 0 && index < items.length) {
            return String.valueOf(items[index]);
        }
        return null;
    }

    @Override
    public int getMaximumLength() {
        return length;
    }
}
