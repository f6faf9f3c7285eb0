/*
 * Read-only notice record. notifyId and notifyTime are longs and read as 0 when never set, while
 * the text fields read as null.
 */
package com.brasavel.capsule.bean;

/**
 * One notification of notification/list.
 */
public class NotifyDetail {

    private long notifyId;
    private String notifyTitle;
    private String notifyContent;
    private String notifyUrl;
    private long notifyTime;

    public long getNotifyId() {
        return notifyId;
    }

    public String getNotifyTitle() {
        return notifyTitle;
    }

    public String getNotifyContent() {
        return notifyContent;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public long getNotifyTime() {
        return notifyTime;
    }
}
