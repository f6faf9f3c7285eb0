/*
 * Holds one received text message, filled by parsing, and orders messages so that sorting a list
 * puts the newest first.
 */
package com.brasavel.capsule.bean;

/**
 * One text message received by the watch (sms/get).
 */
public class SMSBean implements Comparable<SMSBean> {

    private long messageId;
    private String phone;
    private String msg;
    private long msgTime;

    public long getMessageId() {
        return messageId;
    }

    public String getPhone() {
        return phone;
    }

    public String getMsg() {
        return msg;
    }

    public long getMsgTime() {
        return msgTime;
    }

    /**
     * Newest first: a larger messageId is a newer message.
     */
    @Override
    public int compareTo(SMSBean other) {
        // The arguments are swapped, which gives descending order: ids 5 and 9 sort as 9, 5.
        // Long.compare avoids the overflow that subtracting two longs could cause.
        return Long.compare(other.messageId, messageId);
    }
}
