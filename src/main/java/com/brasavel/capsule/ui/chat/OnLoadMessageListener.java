/*
 * Callback pair reporting when message loading starts and when it finishes.
 */
package com.brasavel.capsule.ui.chat;

public interface OnLoadMessageListener {
    void onLoading();
    void onFinish();
}
