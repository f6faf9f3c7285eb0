/*
 * One record type serves three sources, so its fields cover all of them and any one message fills
 * only some. Static isSaveMsg decides from a push cmd whether such a message is kept at all, while
 * hasDetail, isPushMsg and isLatestMessage classify an instance by its type and ispush. equals and
 * hashCode use only messageId, type and date, so the same alert loaded from the phone and from the
 * server collapses into one in a set. compareTo orders lists newest first by the date text. The
 * local key id plays no part in any of these.
 */
package com.brasavel.capsule.bean;

import com.lidroid.xutils.db.annotation.Id;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One alert of the message tab: a pushed command saved on the phone (ispush 1), a message of
 * message/list.json or log_message/get, or a notice shown in the same list. type is the push cmd.
 */
public class PushMessageData implements Serializable, Comparable<PushMessageData> {

    /**
     * Kept explicit, so adding a field does not by itself break reading saved serialised copies.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Type given to notices of notification/list when they are shown in the message list.
     */
    public static final int TYPE_LATEST_MESSAGE = 10000;

    /**
     * Push cmds that are kept as messages of the message tab.
     */
    private static final int[] SAVED_CMDS = {1, 4, 5, 12, 13, 14, 15, 17, 19, 20, 21, 24, 25, 26, 27, 28, 52, 53};

    /**
     * Types whose detail is a position shown on the map.
     */
    private static final int[] DETAIL_TYPES = {12, 14, 15, 17, 20, 24, 25, 26};

    @Id
    private transient long id;
    private long messageId;
    private long holderId;
    private int type;
    private String msg;
    private String name;
    private String address;
    /**
     * Coordinates are text here, unlike the doubles of HolderPositionDto, so they must be parsed
     * before use on a map.
     */
    private String latitude;
    private String longitude;
    /**
     * date drives equals, hashCode and compareTo; datatime is a separate field that plays no part
     * in them.
     */
    private String date;
    private String datatime;
    private String sim;
    private long adminId;
    private String adminMobile;
    private long memberId;
    private String memberMobile;
    private String imei;
    private long barrierId;
    private double radius;
    private String remark;
    private int state;
    private int isRead;
    /**
     * isPushMsg is true only for 1; any other value, including the default 0, makes it false.
     */
    private int ispush;
    private String tapeurl;
    private String fullTapUrl;
    private String timelong;

    /**
     * isSaveMsg(12) is true because 12 is in SAVED_CMDS; isSaveMsg(2) is false.
     * isSaveMsg(TYPE_LATEST_MESSAGE) is also false, since 10000 is not listed.
     */
    public static boolean isSaveMsg(int cmd) {
        return contains(SAVED_CMDS, cmd);
    }

    /**
     * A linear scan, which is enough for these short arrays; an empty array always gives false.
     */
    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses this message's type: type 12 is in DETAIL_TYPES and has a detail, while type 1 is saved
     * but has none.
     */
    public boolean hasDetail() {
        return contains(DETAIL_TYPES, type);
    }

    public boolean isPushMsg() {
        return ispush == 1;
    }

    public boolean isLatestMessage() {
        return type == TYPE_LATEST_MESSAGE;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getHolderId() {
        return holderId;
    }

    public void setHolderId(long holderId) {
        this.holderId = holderId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDatatime() {
        return datatime;
    }

    public void setDatatime(String datatime) {
        this.datatime = datatime;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public long getAdminId() {
        return adminId;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    public String getAdminMobile() {
        return adminMobile;
    }

    public void setAdminMobile(String adminMobile) {
        this.adminMobile = adminMobile;
    }

    public long getMemberId() {
        return memberId;
    }

    public void setMemberId(long memberId) {
        this.memberId = memberId;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setBarrierId(long barrierId) {
        this.barrierId = barrierId;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setIspush(int ispush) {
        this.ispush = ispush;
    }

    public void setTapeurl(String tapeurl) {
        this.tapeurl = tapeurl;
    }

    public String getFullTapUrl() {
        return fullTapUrl;
    }

    public void setFullTapUrl(String fullTapUrl) {
        this.fullTapUrl = fullTapUrl;
    }

    public void setTimelong(String timelong) {
        this.timelong = timelong;
    }

    /**
     * The same message read twice (from the phone and from the server) is equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PushMessageData)) {
            return false;
        }
        PushMessageData other = (PushMessageData) o;
        // With messageId 7, type 12 and both dates null, two objects are equal even when their id,
        // isRead or address differ.
        return messageId == other.messageId && type == other.type
                && (date == null ? other.date == null : date.equals(other.date));
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so the two stay consistent for HashSet and
        // HashMap; a null date is allowed in the array.
        return Arrays.hashCode(new Object[]{messageId, type, date});
    }

    /**
     * Newest first: dates are "yyyy-MM-dd HH:mm:ss" text, so they sort as strings.
     */
    @Override
    public int compareTo(PushMessageData other) {
        // A null date becomes the empty string, which sorts before any other text, so such a
        // message lands last in newest-first order.
        String a = date == null ? "" : date;
        String b = other.date == null ? "" : other.date;
        // The arguments are reversed, so later date text comes first. Ordering looks at date
        // alone, so two different messages with the same date compare as 0 even though equals says
        // otherwise, and a stable sort keeps their input order.
        return b.compareTo(a);
    }
}
