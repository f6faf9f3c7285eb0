/*
 * A callback that receives a long-pressed item and its position and returns a boolean.
 */
package com.brasavel.utils;

public interface OnLongClickListener<T> {
    boolean OnLongClick(T item, int position);
}
