package com.recyclerloadandrefresh.library;

/**
 * Stand-in for the recyclerloadandrefresh library's MultiTypeSupport (not served): the project's own
 * com.brasavel.utils.MultiTypeSupport under the library's name.
 */
public interface MultiTypeSupport<T> extends com.brasavel.utils.MultiTypeSupport<T> {
}
