/*
 * Holds one push message in Parcelable form: notice title and text, sender, receiver, type, data
 * and a string-to-string property map. fromBundle fills it from a JPush bundle, reading the title,
 * message and alert keys and copying each entry of the EXTRA JSON into the properties. The map is
 * created lazily by getPropertys, which every property accessor goes through, and Subject and
 * Thread are two fixed keys in it. writeToParcel and readFromParcel must keep the same field
 * order; noticeTitle and noticeContent are not written, so they are null on the receiving side.
 */
package com.brasavel.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PushPacket implements Parcelable {

    /**
     * packetType values; the no-argument constructor leaves packetType at 0, which is
     * PACKET_MESSAGE.
     */
    public final static int PACKET_MESSAGE = 0;
    public final static int PACKET_PRESENCE = 1;

    private int packetType;
    private String noticeTitle;
    private String noticeContent;
    private String from;
    private String to;
    private int type;
    private String data;
    private HashMap<String, String> propertys;

    private static final String Subject = "Subject";
    private static final String Thread = "Thread";

    public PushPacket(Parcel parcel) {
        readFromParcel(parcel);
    }

    public PushPacket(int packetType) {
        this.packetType = packetType;
    }

    public PushPacket() {
    }

    public int getPacketType() {
        return packetType;
    }

    public void setPacketType(int packetType) {
        this.packetType = packetType;
    }

    public String getNoticeTitle() {
        return noticeTitle;
    }

    public void setNoticeTitle(String noticeTitle) {
        this.noticeTitle = noticeTitle;
    }

    public String getNoticeContent() {
        return noticeContent;
    }

    public void setNoticeContent(String noticeContent) {
        this.noticeContent = noticeContent;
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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSubject() {
        return getProperty(Subject);
    }

    public String getThread() {
        return getProperty(Thread);
    }

    /**
     * Returns the previous subject, or null if there was none, as HashMap.put does; setThread
     * behaves the same way.
     */
    public String setSubject(String subject) {
        return getPropertys().put(Subject, subject);
    }

    public String setThread(String thread) {
        return getPropertys().put(Thread, thread);
    }

    public Collection<String> getPropertyNames() {
        // This is the map's live key set, so removing a name from it removes that property.
        return getPropertys().keySet();
    }

    public String getProperty(String name) {
        return getPropertys().get(name);
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Returns the property map of this packet, creating it if needed.
     */
    protected HashMap<String, String> getPropertys() {
        if (propertys == null) {
            propertys = new HashMap<String, String>();
        }
        return propertys;
    }

    /**
     * Keeps the given map itself, so later changes by the caller show in the packet; a null map is
     * replaced by an empty one on the next access.
     */
    public void setPropertys(HashMap<String, String> propertys) {
        this.propertys = propertys;
    }

    /**
     * Adds a property to the packet.
     */
    public void setProperty(String name, Object value) {
        // value must be non-null, since toString is called on it; a later call with the same name
        // overwrites the earlier value.
        getPropertys().put(name, value.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(packetType);
        parcel.writeString(from);
        parcel.writeString(to);
        parcel.writeInt(type);
        parcel.writeString(data);
        // Written with writeSerializable, so a null map reads back as null and getPropertys
        // recreates it on demand.
        parcel.writeSerializable(propertys);
    }

    @Override
    public String toString() {
        return "PushPacket{" +
                "packetType=" + packetType +
                ", noticeTitle='" + noticeTitle + '\'' +
                ", noticeContent='" + noticeContent + '\'' +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", type=" + type +
                ", data='" + data + '\'' +
                ", propertys=" + propertys +
                '}';
    }

    /**
     * Reads in the exact order writeToParcel writes; the two methods must change together.
     */
    public void readFromParcel(Parcel parcel) {
        this.packetType = parcel.readInt();
        from = parcel.readString();
        to = parcel.readString();
        type = parcel.readInt();
        this.data = parcel.readString();
        this.propertys = (HashMap<String, String>) parcel.readSerializable();
    }

    public static final Parcelable.Creator<PushPacket> CREATOR = new Parcelable.Creator<PushPacket>() {

        @Override
        public PushPacket createFromParcel(Parcel parcel) {
            return new PushPacket(parcel);
        }

        @Override
        public PushPacket[] newArray(int size) {
            return new PushPacket[size];
        }

    };

    public static PushPacket fromBundle(Bundle bundle) {
        PushPacket packet = new PushPacket();
        packet.setNoticeTitle((String) bundle.get("cn.jpush.android.TITLE"));
        packet.setNoticeContent((String) bundle.get("cn.jpush.android.MESSAGE"));
        packet.setData((String)bundle.get("cn.jpush.android.ALERT"));
        String josns = (String) bundle.get("cn.jpush.android.EXTRA");
        // A null or empty EXTRA leaves the properties unset; each JSON value is stored through its
        // toString.
        if(josns != null && !josns.equals("")){
            Map<String, Object> entity = CommonUtils.getMapForJson(josns);
            Iterator<String> items = entity.keySet().iterator();
            while(items.hasNext()){
                String key = items.next();
                packet.setProperty(key, entity.get(key));
            }
        }
        return packet;
    }

}
