/*
 * A callback that receives a clicked item and its position.
 */
package com.brasavel.utils;

public interface OnItemClickListener<T> {
    void OnItemClick(T item, int position);
}
