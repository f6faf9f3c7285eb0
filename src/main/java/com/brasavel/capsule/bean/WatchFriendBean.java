/*
 * One friend entry of a watch, parsed from the reply and Serializable so it can be passed between
 * screens. Only nick and photoFlag can change after parsing; the other fields stay as they were
 * read.
 */
package com.brasavel.capsule.bean;

import java.io.Serializable;

/**
 * One friend of a watch (im/friend/list).
 */
public class WatchFriendBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The two ids are kept as strings exactly as the reply gives them.
     */
    private String imUserID;
    private String imFriendID;
    private String nick;
    private String mobile;
    private int photoFlag;
    private String photoUrl;

    public String getImUserID() {
        return imUserID;
    }

    public String getImFriendID() {
        return imFriendID;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getMobile() {
        return mobile;
    }

    public int getPhotoFlag() {
        return photoFlag;
    }

    public void setPhotoFlag(int photoFlag) {
        this.photoFlag = photoFlag;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }
}
