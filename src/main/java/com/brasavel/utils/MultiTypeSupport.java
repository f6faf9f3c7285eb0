package com.brasavel.utils;

/**
 * Lets an adapter pick a layout per item, so one list can mix row types.
 */
public interface MultiTypeSupport<T> {

    /**
     * 根据条目实体类及位置返回布局文件ID，来自主判断
     *
     * @param item     条目实体类
     * @param position 位置
     */
    int getLayoutId(T item, int position);
}
