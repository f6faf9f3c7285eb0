/*
 * Mutable message record: every field except msgId has a setter, so msgId comes only from parsing
 * a reply, while the phone fills or changes the rest as a message moves along. The nested
 * MessageDetail holds the content of location and notice messages once a caller has decoded msg
 * and stored it with setDetail.
 */
package com.brasavel.capsule.bean;

/**
 * One chat message with a watch (im/message and chat/ calls). messageId is the id of a listed
 * message, msgId the id the server gives back for a sent one; path, length, state and direction
 * are kept by the phone.
 */
public class ChatMsgBean {

    /**
     * Has its own setter and is separate from both server ids, messageId and msgId.
     */
    private int id;
    /**
     * Held as text although setMessageId takes a long: setMessageId(42L) stores "42", and
     * getMessageId returns that string.
     */
    private String messageId;
    /**
     * Has no setter, so it is 0 unless a parsed reply filled it.
     */
    private long msgId;
    private String from;
    private String to;
    private String msg;
    private int msgType;
    private long msgTime;
    private String url;
    private String path;
    /**
     * A plain int, so 0 means unset as well as zero length.
     */
    private int length;
    private int state;
    private int direction;
    /**
     * Null until a caller sets it; nothing in this class fills it from msg.
     */
    private MessageDetail detail;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = String.valueOf(messageId);
    }

    public long getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public MessageDetail getDetail() {
        return detail;
    }

    public void setDetail(MessageDetail detail) {
        this.detail = detail;
    }

    /**
     * Content of a location or notice message, which arrives as JSON text in msg.
     */
    public static class MessageDetail {

        /**
         * Plain doubles, so an absent coordinate reads as 0.0, not null.
         */
        private double latitude;
        private double longitude;
        /**
         * A long with no unit fixed here, separate from the msgTime of the outer message.
         */
        private long reportTime;
        private String address;
        private String title;
        private String content;
        /**
         * A primitive boolean, so it is false unless set.
         */
        private boolean target;
        private String url;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public long getReportTime() {
            return reportTime;
        }

        public void setReportTime(long reportTime) {
            this.reportTime = reportTime;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isTarget() {
            return target;
        }

        public void setTarget(boolean target) {
            this.target = target;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
